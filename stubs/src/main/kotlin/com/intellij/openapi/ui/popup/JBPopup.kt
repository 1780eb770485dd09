// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): popups (JBPopup) as undecorated JWindows. Written from the plug-in's calls.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.activeWindow
import com.intellij.ui.ActiveComponent
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Point
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

/** A small window shown next to a component or in the middle of the active window. */
interface JBPopup {
    /** Shows the popup just below [component], aligned to its left edge, kept on the screen. */
    fun showUnderneathOf(component: Component)

    /** Shows the popup in the middle of the active window. */
    fun showCenteredInCurrentWindow(project: Project)

    /** Closes the popup unless its cancel callback refuses. */
    fun cancel()
}

internal class PopupSettings {
    var title: String? = null
    var focusable = true
    var requestFocus = true
    var cancelOnClickOutside = true
    var resizable = false
    var movable = false
    var commandButton: ActiveComponent? = null
    var cancelCallback: (() -> Boolean)? = null
}

/**
 * The popup window: an optional title bar (title and command button; dragging it moves a movable
 * popup), the content, and a resize corner for a resizable one. Escape and a click outside cancel it.
 */
internal class WindowPopup(
    private val content: JComponent,
    private val preferableFocus: JComponent?,
    private val settings: PopupSettings,
) : JBPopup {
    private var window: JWindow? = null
    private val outsideClicks = AWTEventListener { event ->
        val mouse = event as? MouseEvent ?: return@AWTEventListener
        if (mouse.id != MouseEvent.MOUSE_PRESSED) return@AWTEventListener
        val popupWindow = window ?: return@AWTEventListener
        val source = mouse.component ?: return@AWTEventListener
        if (!isInside(source, popupWindow)) cancel()
    }

    override fun showUnderneathOf(component: Component) {
        val location = Point(0, component.height)
        SwingUtilities.convertPointToScreen(location, component)
        // Like the IDE, the popup moves left or up where it would reach past the screen's edge.
        val screen = component.graphicsConfiguration.bounds
        show(SwingUtilities.getWindowAncestor(component) ?: activeWindow()) {
            it.setLocation(
                location.x.coerceAtMost(screen.x + screen.width - it.width).coerceAtLeast(screen.x),
                location.y.coerceAtMost(screen.y + screen.height - it.height).coerceAtLeast(screen.y),
            )
        }
    }

    override fun showCenteredInCurrentWindow(project: Project) {
        val owner = activeWindow()
        show(owner) { it.setLocationRelativeTo(owner) }
    }

    override fun cancel() {
        if (window == null) return
        if (settings.cancelCallback?.invoke() == false) return
        close()
    }

    fun close() {
        val shown = window ?: return
        window = null
        Toolkit.getDefaultToolkit().removeAWTEventListener(outsideClicks)
        shown.isVisible = false
        shown.dispose()
    }

    private fun show(owner: Window?, place: (JWindow) -> Unit) {
        if (window != null) return
        val popupWindow = JWindow(owner)
        popupWindow.focusableWindowState = settings.focusable || settings.requestFocus
        val root = JPanel(BorderLayout()).apply {
            border = BorderFactory.createLineBorder(Color.GRAY)
            titleBar(popupWindow)?.let { add(it, BorderLayout.NORTH) }
            add(content, BorderLayout.CENTER)
        }
        root.registerKeyboardAction({ cancel() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        if (settings.resizable) installResizeCorner(root, popupWindow)
        popupWindow.contentPane = root
        popupWindow.pack()
        place(popupWindow)
        window = popupWindow
        if (settings.cancelOnClickOutside) {
            Toolkit.getDefaultToolkit().addAWTEventListener(outsideClicks, AWTEvent.MOUSE_EVENT_MASK)
        }
        popupWindow.isVisible = true
        if (settings.requestFocus) (preferableFocus ?: content).requestFocusInWindow()
    }

    private fun titleBar(popupWindow: JWindow): JComponent? {
        if (settings.title == null && settings.commandButton == null) return null
        val bar = JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(4, 8, 4, 4)
            settings.title?.let { add(JLabel(it), BorderLayout.CENTER) }
            settings.commandButton?.let { add(it.getComponent(), BorderLayout.EAST) }
        }
        if (settings.movable) {
            val drag = object : MouseAdapter() {
                private var start: Point? = null

                override fun mousePressed(e: MouseEvent) {
                    start = e.locationOnScreen
                }

                override fun mouseDragged(e: MouseEvent) {
                    val from = start ?: return
                    val to = e.locationOnScreen
                    popupWindow.setLocation(popupWindow.x + to.x - from.x, popupWindow.y + to.y - from.y)
                    start = to
                }
            }
            bar.addMouseListener(drag)
            bar.addMouseMotionListener(drag)
        }
        return bar
    }

    private fun installResizeCorner(root: JComponent, popupWindow: JWindow) {
        val corner = 8
        val resize = object : MouseAdapter() {
            private var start: Point? = null

            private fun inCorner(e: MouseEvent) = e.x >= root.width - corner && e.y >= root.height - corner

            override fun mouseMoved(e: MouseEvent) {
                root.cursor = if (inCorner(e)) Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR) else Cursor.getDefaultCursor()
            }

            override fun mousePressed(e: MouseEvent) {
                start = if (inCorner(e)) e.locationOnScreen else null
            }

            override fun mouseDragged(e: MouseEvent) {
                val from = start ?: return
                val to = e.locationOnScreen
                popupWindow.setSize(
                    maxOf(60, popupWindow.width + to.x - from.x),
                    maxOf(40, popupWindow.height + to.y - from.y),
                )
                popupWindow.validate()
                start = to
            }
        }
        root.addMouseListener(resize)
        root.addMouseMotionListener(resize)
    }

    /** Whether [component] is in the popup or in a window the popup owns (its menus, its dialogs). */
    private fun isInside(component: Component, popupWindow: Window): Boolean {
        var current: Window? = component as? Window ?: SwingUtilities.getWindowAncestor(component)
        while (current != null) {
            if (current === popupWindow) return true
            current = current.owner
        }
        return false
    }
}
