// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): HelpTooltip, a rich tooltip popup with a title,
// an HTML description and a link. Its mouse listener shows the popup after the tooltip delay and hides it after the
// hide delay once the pointer has left both the component and the popup. Written from the plug-in's calls.
package com.intellij.ide

import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.ui.JBColor
import java.awt.Color
import java.awt.Cursor
import java.awt.Font
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.Popup
import javax.swing.PopupFactory
import javax.swing.Timer
import javax.swing.ToolTipManager
import javax.swing.UIManager

open class HelpTooltip {
    private var title: String? = null
    private var description: String? = null
    private var linkText: String? = null
    private var linkAction: Runnable? = null
    private var popup: Popup? = null
    private var owner: JComponent? = null
    private var location: Point? = null

    private val showTimer = Timer(ToolTipManager.sharedInstance().initialDelay) { showPopup() }.apply { isRepeats = false }
    private val hideTimer = Timer(250) { hidePopup(true) }.apply { isRepeats = false }

    /** Shows on entering and moving over the owner, hides after leaving it; set up by [createMouseListeners]. */
    protected lateinit var myMouseListener: MouseAdapter

    fun setPlainTextTitle(title: String?): HelpTooltip = apply { this.title = title }

    fun setDescription(description: HtmlChunk?): HelpTooltip = apply { this.description = description?.toString() }

    fun setLink(linkText: String?, linkAction: Runnable?): HelpTooltip = apply {
        this.linkText = linkText
        this.linkAction = linkAction
    }

    fun setHideDelay(delay: Int): HelpTooltip = apply { hideTimer.initialDelay = delay }

    protected fun createMouseListeners() {
        myMouseListener = object : MouseAdapter() {
            override fun mouseEntered(event: MouseEvent) {
                hideTimer.stop()
                if (popup == null) schedule(event)
            }

            override fun mouseMoved(event: MouseEvent) {
                hideTimer.stop()
                if (popup == null) schedule(event)
            }

            override fun mouseExited(event: MouseEvent) {
                showTimer.stop()
                if (popup != null) hideTimer.restart()
            }
        }
    }

    /** Keeps the popup open while the pointer is over it. */
    protected open fun createIsOverTipMouseListener(): MouseListener = object : MouseAdapter() {
        override fun mouseEntered(event: MouseEvent) {
            hideTimer.stop()
        }

        override fun mouseExited(event: MouseEvent) {
            hideTimer.restart()
        }
    }

    /** Closes the popup and cancels a pending show ([force] or not: the stand-in has no fade-out). */
    protected fun hidePopup(@Suppress("UNUSED_PARAMETER") force: Boolean) {
        showTimer.stop()
        hideTimer.stop()
        popup?.hide()
        popup = null
    }

    private fun schedule(event: MouseEvent) {
        owner = event.component as? JComponent
        location = event.locationOnScreen
        showTimer.restart()
    }

    private fun showPopup() {
        val component = owner ?: return
        val at = location ?: return
        if (!component.isShowing) return
        popup?.hide()
        val overTip = createIsOverTipMouseListener()
        val content = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = UIManager.getColor("ToolTip.background") ?: Color(0xF7F7F7)
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UIManager.getColor("ToolTip.borderColor") ?: Color.GRAY),
                BorderFactory.createEmptyBorder(8, 10, 8, 10),
            )
            addMouseListener(overTip)
        }
        title?.let { text ->
            content.add(JLabel(text).apply { font = font.deriveFont(Font.BOLD) })
        }
        description?.let { html ->
            content.add(JLabel("<html><div style='width: 320px'>$html</div></html>").apply {
                border = BorderFactory.createEmptyBorder(4, 0, 0, 0)
            })
        }
        val action = linkAction
        linkText?.takeIf { action != null }?.let { text ->
            content.add(JLabel(text).apply {
                foreground = JBColor.namedColor("Link.activeForeground", Color(0x2F65CA))
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                border = BorderFactory.createEmptyBorder(6, 0, 0, 0)
                addMouseListener(overTip)
                addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(event: MouseEvent) {
                        hidePopup(true)
                        action?.run()
                    }
                })
            })
        }
        popup = PopupFactory.getSharedInstance().getPopup(component, content, at.x + 4, at.y + 16).also { it.show() }
    }
}
