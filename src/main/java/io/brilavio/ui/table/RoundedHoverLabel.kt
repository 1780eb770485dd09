/*
 * A label that, while isHovered is true, paints an antialiased rounded square in the IDE hover
 * colour behind its icon. Setting isHovered repaints the label at once.
 */
package io.brilavio.ui.table

import com.intellij.util.ui.JBUI
import io.brilavio.ui.components.ideHoverBackground
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.SwingConstants

internal class RoundedHoverLabel(icon: Icon? = null) : JLabel(icon) {
    var isHovered: Boolean = false
        set(value) {
            field = value
            repaint()
        }

    init {
        isOpaque = false
        horizontalAlignment = SwingConstants.CENTER
    }

    override fun paintComponent(graphics: Graphics) {
        if (isHovered) {
            // The drawing uses a copy of the Graphics, disposed in finally, so the hint and colour
            // do not reach super.paintComponent.
            val g = graphics.create() as Graphics2D
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g.color = ideHoverBackground()
                val arc = JBUI.scale(8)
                val side = minOf(width, height)
                // The square is centred on the shorter side: a 30x24 label gets a side of 24 at x
                // offset 3.
                g.fillRoundRect((width - side) / 2, (height - side) / 2, side, side, arc, arc)
            } finally {
                g.dispose()
            }
        }
        super.paintComponent(graphics)
    }
}
