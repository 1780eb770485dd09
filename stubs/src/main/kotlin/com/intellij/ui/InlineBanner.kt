// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): InlineBanner, a coloured box with a status icon,
// a message, action links and an optional close button. Written from the plug-in's calls.
package com.intellij.ui

import com.intellij.icons.AllIcons
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.LineBorder

/** [message] may be HTML. Closing runs the close action and hides the banner. */
class InlineBanner(message: String, status: EditorNotificationPanel.Status) : JPanel(BorderLayout(8, 4)) {
    private val actions = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false }
    private var closeAction: Runnable? = null
    private val closeButton = JButton(AllIcons.General.Close).apply {
        isBorderPainted = false
        isContentAreaFilled = false
        isFocusable = false
        isVisible = false
        addActionListener {
            closeAction?.run()
            this@InlineBanner.isVisible = false
        }
    }

    init {
        val (fill, line, icon) = when (status) {
            // The banner always uses these fixed light colours, whereas the platform's
            // InlineBanner takes its fill, border and icon from the current theme, so its colours
            // change in a dark theme.
            EditorNotificationPanel.Status.Info -> Triple(Color(0xF5F8FE), Color(0x88ADF7), AllIcons.General.Information)
            EditorNotificationPanel.Status.Warning -> Triple(Color(0xFFF6DE), Color(0xFED277), AllIcons.General.Warning)
            EditorNotificationPanel.Status.Error -> Triple(Color(0xFFF7F7), Color(0xFAC8CB), AllIcons.General.Error)
        }
        background = fill
        border = BorderFactory.createCompoundBorder(LineBorder(line, 1, true), BorderFactory.createEmptyBorder(8, 12, 8, 8))
        add(JLabel(icon).apply { verticalAlignment = JLabel.TOP }, BorderLayout.WEST)
        add(JPanel(BorderLayout(0, 4)).apply {
            isOpaque = false
            add(JLabel(message), BorderLayout.CENTER)
            add(actions, BorderLayout.SOUTH)
        }, BorderLayout.CENTER)
        add(JPanel(BorderLayout()).apply {
            isOpaque = false
            add(closeButton, BorderLayout.NORTH)
        }, BorderLayout.EAST)
        actions.isVisible = false
    }

    fun showCloseButton(visible: Boolean) {
        closeButton.isVisible = visible
    }

    fun setCloseAction(action: Runnable) {
        closeAction = action
    }

    /** Adds a link that runs [action] when clicked. */
    fun addAction(name: String, action: Runnable) {
        // Each link here is a plain label that reacts only to mouse clicks, while the platform's
        // banner links are ActionLink buttons, which can also take focus and be run from the
        // keyboard.
        actions.add(JLabel(name).apply {
            foreground = JBColor.namedColor("Link.activeForeground", Color(0x2F65CA))
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            border = BorderFactory.createEmptyBorder(0, 0, 0, 12)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(event: MouseEvent) = action.run()
            })
        })
        actions.isVisible = true
        revalidate()
    }
}
