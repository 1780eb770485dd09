// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the contents of a tool window. A content wraps a
// Swing component; the content manager shows the selected one. Disposing the manager disposes its contents and each
// content's disposer. Written from the plug-in's calls.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.CardLayout
import javax.swing.JComponent
import javax.swing.JPanel

class Content internal constructor(val component: JComponent) : Disposable {
    /** disposer is disposed together with this content. */
    fun setDisposer(disposer: Disposable) {
        Disposer.register(this, disposer)
    }

    override fun dispose() = Unit
}

class ContentManager internal constructor() : Disposable {
    private val cards = CardLayout()
    private val keys = LinkedHashMap<Content, String>()

    /** Shows the selected content. */
    val component: JComponent = JPanel(cards)

    var selectedContent: Content? = null
        set(value) {
            field = value
            keys[value]?.let { cards.show(component, it) }
        }

    /** Adds content; the first content added becomes the selected one. */
    fun addContent(content: Content) {
        val key = "content-${keys.size}"
        keys[content] = key
        component.add(content.component, key)
        Disposer.register(this, content)
        if (selectedContent == null) selectedContent = content
    }

    override fun dispose() = Unit
}

class ContentFactory private constructor() {
    /** The stand-in's tool windows show one content without a tab, so [displayName] and [isLockable] show nowhere. */
    fun createContent(component: JComponent, displayName: String?, isLockable: Boolean): Content = Content(component)

    companion object {
        private val instance = ContentFactory()

        @JvmStatic
        fun getInstance(): ContentFactory = instance
    }
}
