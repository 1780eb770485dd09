// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the popup factory and its builders (component popups, chooser lists). Written from the plug-in's calls.
package com.intellij.openapi.ui.popup

import com.intellij.ui.ActiveComponent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import java.util.Vector

/**
 * Each builder fills its own PopupSettings through chained setters, and createPopup passes that
 * same object to a WindowPopup, which reads it when shown, so later setter calls still reach that
 * popup. The chooser builder wraps a single-selection list, with its first item preselected, and a
 * pick closes the popup before the callback runs.
 */
class JBPopupFactory {
    fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder =
        ComponentPopupBuilder(content, preferableFocusComponent)

    fun <T> createPopupChooserBuilder(list: List<T>): IPopupChooserBuilder<T> = IPopupChooserBuilder(list)

    companion object {
        private val instance = JBPopupFactory()

        @JvmStatic
        fun getInstance(): JBPopupFactory = instance
    }
}

class ComponentPopupBuilder internal constructor(
    private val content: JComponent,
    private val preferableFocus: JComponent?,
) {
    private val settings = PopupSettings()

    fun setTitle(title: String?): ComponentPopupBuilder = apply { settings.title = title }

    fun setFocusable(focusable: Boolean): ComponentPopupBuilder = apply { settings.focusable = focusable }

    fun setRequestFocus(requestFocus: Boolean): ComponentPopupBuilder = apply { settings.requestFocus = requestFocus }

    fun setCancelOnClickOutside(cancel: Boolean): ComponentPopupBuilder = apply { settings.cancelOnClickOutside = cancel }

    fun setResizable(resizable: Boolean): ComponentPopupBuilder = apply { settings.resizable = resizable }

    fun setMovable(movable: Boolean): ComponentPopupBuilder = apply { settings.movable = movable }

    fun setCommandButton(button: ActiveComponent): ComponentPopupBuilder = apply { settings.commandButton = button }

    /** Asked before each cancel (Escape, click outside, cancel()); false keeps the popup open. */
    fun setCancelCallback(callback: () -> Boolean): ComponentPopupBuilder = apply { settings.cancelCallback = callback }

    fun createPopup(): JBPopup = WindowPopup(content, preferableFocus, settings)
}

/** A popup listing [items] by their toString; a click or Enter picks one, closes the popup and reports it. */
class IPopupChooserBuilder<T> internal constructor(private val items: List<T>) {
    private val settings = PopupSettings()
    private var chosen: (T) -> Unit = {}

    fun setTitle(title: String?): IPopupChooserBuilder<T> = apply { settings.title = title }

    fun setItemChosenCallback(callback: (T) -> Unit): IPopupChooserBuilder<T> = apply { chosen = callback }

    fun createPopup(): JBPopup {
        val list = JList(Vector(items)).apply {
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            if (items.isNotEmpty()) selectedIndex = 0
        }
        val popup = WindowPopup(JScrollPane(list), list, settings)
        val pick = {
            if (!list.isSelectionEmpty) {
                popup.close()
                chosen(list.selectedValue)
            }
        }
        list.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                if (SwingUtilities.isLeftMouseButton(e) && list.locationToIndex(e.point) >= 0) pick()
            }
        })
        list.registerKeyboardAction({ pick() }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED)
        return popup
    }
}
