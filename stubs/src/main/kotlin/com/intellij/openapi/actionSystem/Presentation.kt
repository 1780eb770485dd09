// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): an action's presentation (text, description, icon, enabled, visible). Written from the plug-in's calls.
package com.intellij.openapi.actionSystem

import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import javax.swing.Icon

/**
 * What a button or menu item shows for an action. The plug-in sets it both as properties
 * (`isEnabled = …`) and through setters (`setEnabled(…)`), so both forms exist; the property setters
 * carry other JVM names to keep the two apart. Buttons listen for changes to redraw.
 */
class Presentation(text: String? = null) : Cloneable {
    private val changes = PropertyChangeSupport(this)
    private val clientProperties = mutableMapOf<String, Any?>()

    @set:JvmName("changeText")
    var text: String? = text
        set(value) {
            val old = field
            field = value
            fire(PROP_TEXT, old, value)
        }

    @set:JvmName("changeDescription")
    var description: String? = null
        set(value) {
            val old = field
            field = value
            fire(PROP_DESCRIPTION, old, value)
        }

    @set:JvmName("changeIcon")
    var icon: Icon? = null
        set(value) {
            val old = field
            field = value
            fire("icon", old, value)
        }

    @set:JvmName("changeEnabled")
    var isEnabled: Boolean = true
        set(value) {
            val old = field
            field = value
            fire("enabled", old, value)
        }

    @set:JvmName("changeVisible")
    var isVisible: Boolean = true
        set(value) {
            val old = field
            field = value
            fire("visible", old, value)
        }

    var isEnabledAndVisible: Boolean
        get() = isEnabled && isVisible
        set(value) {
            isEnabled = value
            isVisible = value
        }

    fun setText(text: String?) {
        this.text = text
    }

    fun setDescription(description: String?) {
        this.description = description
    }

    fun setIcon(icon: Icon?) {
        this.icon = icon
    }

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    fun setVisible(visible: Boolean) {
        isVisible = visible
    }

    fun getClientProperty(key: String): Any? = clientProperties[key]

    fun putClientProperty(key: String, value: Any?) {
        val old = clientProperties.put(key, value)
        fire(key, old, value)
    }

    fun addPropertyChangeListener(listener: PropertyChangeListener) = changes.addPropertyChangeListener(listener)

    fun copyFrom(other: Presentation) {
        text = other.text
        description = other.description
        icon = other.icon
        isEnabled = other.isEnabled
        isVisible = other.isVisible
        other.clientProperties.forEach { (key, value) -> putClientProperty(key, value) }
    }

    /** A copy without this presentation's listeners. */
    public override fun clone(): Presentation = Presentation().also { it.copyFrom(this) }

    private fun fire(name: String, old: Any?, new: Any?) {
        if (old != new) changes.firePropertyChange(name, old, new)
    }

    companion object {
        internal const val PROP_TEXT = "text"
        internal const val PROP_DESCRIPTION = "description"
    }
}
