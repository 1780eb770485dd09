// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): StatusText, the grey "empty text" a list, table,
// text field or panel paints while it has nothing to show. Written from the plug-in's calls.
package com.intellij.util.ui

import com.intellij.ui.SimpleTextAttributes
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent
import javax.swing.JLabel

/**
 * Holds lines of text for [owner]; the owner calls [paint] from its paintComponent, which draws them only while
 * [isStatusVisible] says the owner is empty. Text fields draw it left-aligned like their own text, the others
 * centre it in the visible area.
 */
class StatusText(
    private val owner: JComponent,
    private val leftAligned: Boolean = false,
    private val isStatusVisible: () -> Boolean,
) {
    private val lines = mutableListOf<String>()

    /** The component whose font the text is drawn in: the owner's font. */
    val component: JComponent = object : JLabel() {
        override fun getFont(): Font? = owner.font ?: super.getFont()
    }

    var text: String
        get() = lines.joinToString("\n")
        set(value) {
            lines.clear()
            if (value.isNotEmpty()) lines.add(value)
            owner.repaint()
        }

    fun clear(): StatusText {
        lines.clear()
        owner.repaint()
        return this
    }

    /** Appends to the current line. */
    fun appendText(text: String): StatusText {
        if (lines.isEmpty()) lines.add(text) else lines[lines.lastIndex] = lines.last() + text
        owner.repaint()
        return this
    }

    /** Starts a new line. */
    fun appendLine(text: String): StatusText {
        lines.add(text)
        owner.repaint()
        return this
    }

    fun paint(graphics: Graphics) {
        if (lines.isEmpty() || !isStatusVisible()) return
        val g = graphics.create() as Graphics2D
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.font = component.font
            g.color = UIUtil.getContextHelpForeground()
            val metrics = g.fontMetrics
            val insets = owner.insets
            if (leftAligned) {
                val y = insets.top + (owner.height - insets.top - insets.bottom - metrics.height) / 2 + metrics.ascent
                g.drawString(lines.first(), insets.left, y)
                return
            }
            val area = owner.visibleRect
            var y = area.y + maxOf((area.height - lines.size * metrics.height) / 2, insets.top) + metrics.ascent
            lines.forEach { line ->
                g.drawString(line, area.x + (area.width - metrics.stringWidth(line)) / 2, y)
                y += metrics.height
            }
        } finally {
            g.dispose()
        }
    }

    companion object {
        val DEFAULT_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes.GRAYED_ATTRIBUTES
    }
}
