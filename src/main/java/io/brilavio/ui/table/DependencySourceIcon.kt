/*
 * Paints a rounded outline in one colour with a bold marker centred inside, 16×16 scaled pixels
 * for one-character markers and wider for longer ones.
 */
package io.brilavio.ui.table

import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.font.FontRenderContext

import javax.swing.Icon

import kotlin.math.ceil
import kotlin.math.max

class DependencySourceIcon(
    private val marker: String,
    private val color: Color,
) : Icon {
    override fun getIconWidth(): Int {
        if (marker.length == 1) return JBUI.scale(16)
        // Longer markers are measured in the same bold 10pt label font used for painting, plus 8
        // scaled pixels of padding with a 28-pixel floor: a 30-pixel marker gives 38.
        val font = UIUtil.getLabelFont().deriveFont(Font.BOLD, JBUI.scaleFontSize(10f))
        val width = ceil(font.getStringBounds(marker, FontRenderContext(null, true, true)).width).toInt()
        return max(JBUI.scale(28), width + JBUI.scale(8))
    }

    override fun getIconHeight(): Int = JBUI.scale(16)

    override fun paintIcon(component: Component?, graphics: Graphics, x: Int, y: Int) {
        // Works on a copy so the hint, colour and font changes stay out of the caller's Graphics;
        // finally disposes it even if drawing throws.
        val g = graphics.create() as Graphics2D
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = color
            // Subtracting one keeps the outline stroke inside the icon bounds.
            g.drawRoundRect(x, y, iconWidth - 1, iconHeight - 1, JBUI.scale(5), JBUI.scale(5))
            g.font = UIUtil.getLabelFont().deriveFont(Font.BOLD, JBUI.scaleFontSize(10f))
            val metrics = g.fontMetrics
            val textX = x + (iconWidth - metrics.stringWidth(marker)) / 2
            // Centres the font's line height, then adds the ascent to get the baseline.
            val textY = y + (iconHeight - metrics.height) / 2 + metrics.ascent
            g.drawString(marker, textX, textY)
        } finally {
            g.dispose()
        }
    }
}
