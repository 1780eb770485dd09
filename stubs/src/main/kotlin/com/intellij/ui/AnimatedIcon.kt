// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): AnimatedIcon, the "busy" icon, here a still
// spinner of 16x16. Written from the plug-in's calls.
package com.intellij.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon
import kotlin.math.cos
import kotlin.math.sin

class AnimatedIcon private constructor() {
    class Default : Icon {
        override fun getIconWidth(): Int = 16

        override fun getIconHeight(): Int = 16

        /** Eight spokes around the centre, fading from dark to light. */
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.stroke = BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                for (spoke in 0 until 8) {
                    val angle = Math.PI * 2 * spoke / 8
                    val shade = 80 + spoke * 20
                    g2.color = Color(shade, shade, shade)
                    g2.drawLine(
                        x + 8 + (3 * cos(angle)).toInt(), y + 8 + (3 * sin(angle)).toInt(),
                        x + 8 + (6 * cos(angle)).toInt(), y + 8 + (6 * sin(angle)).toInt(),
                    )
                }
            } finally {
                g2.dispose()
            }
        }
    }
}
