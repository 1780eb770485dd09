// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): AllIcons, the IDE's own icons, here simple
// drawn glyphs of 16x16. Written from the plug-in's calls.
package com.intellij.icons

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Path2D
import javax.swing.Icon

/** A 16x16 icon drawn by [draw] in coordinates relative to the icon's top-left corner. */
private class DrawnIcon(private val draw: Graphics2D.() -> Unit) : Icon {
    /**
     * Fixed at 16 in this stub whatever the UI scale, unlike the platform's icons, which are
     * loaded from image resources and report a size scaled to the IDE's zoom.
     */
    override fun getIconWidth(): Int = 16

    override fun getIconHeight(): Int = 16

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        try {
            g2.translate(x, y)
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.stroke = BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g2.color = GREY
            g2.draw()
        } finally {
            g2.dispose()
        }
    }
}

private val GREY = Color(0x6C707E)
private val BLUE = Color(0x3574F0)
private val GREEN = Color(0x5FB865)
private val RED = Color(0xDB5C5C)
private val YELLOW = Color(0xF2C55C)

private fun Graphics2D.letter(text: String, color: Color) {
    this.color = color
    font = Font(Font.SANS_SERIF, Font.BOLD, 11)
    drawString(text, (16 - fontMetrics.stringWidth(text)) / 2, 12)
}

private fun Graphics2D.badge(fill: Color, text: String) {
    color = fill
    fillOval(1, 1, 14, 14)
    letter(text, Color.WHITE)
}

private fun Graphics2D.polygon(color: Color, vararg points: Int) {
    val path = Path2D.Float()
    path.moveTo(points[0].toFloat(), points[1].toFloat())
    for (index in 2 until points.size step 2) path.lineTo(points[index].toFloat(), points[index + 1].toFloat())
    path.closePath()
    this.color = color
    fill(path)
}

/**
 * Only the icons below exist in this stub; the platform's AllIcons has many more groups and icons.
 */
object AllIcons {
    object Actions {
        @JvmField val Cancel: Icon = DrawnIcon { color = RED; drawLine(4, 4, 12, 12); drawLine(12, 4, 4, 12) }
        @JvmField val Collapseall: Icon = DrawnIcon { drawRect(2, 2, 12, 12); drawLine(5, 8, 11, 8) }
        @JvmField val Compile: Icon = DrawnIcon { polygon(GREEN, 2, 9, 9, 2, 12, 5, 5, 12); drawLine(9, 9, 14, 14) }
        @JvmField val Copy: Icon = DrawnIcon { drawRect(2, 2, 8, 9); drawRect(6, 5, 8, 9) }
        @JvmField val Download: Icon = DrawnIcon { color = BLUE; drawLine(8, 2, 8, 11); drawLine(4, 7, 8, 11); drawLine(12, 7, 8, 11); drawLine(3, 14, 13, 14) }
        @JvmField val Edit: Icon = DrawnIcon { drawLine(3, 13, 12, 4); drawLine(3, 13, 3, 11); drawLine(3, 13, 5, 13) }
        @JvmField val Execute: Icon = DrawnIcon { polygon(GREEN, 4, 2, 13, 8, 4, 14) }
        @JvmField val Expandall: Icon = DrawnIcon { drawRect(2, 2, 12, 12); drawLine(5, 8, 11, 8); drawLine(8, 5, 8, 11) }
        @JvmField val ListFiles: Icon = DrawnIcon { for (y in listOf(4, 8, 12)) drawLine(3, y, 13, y) }
        @JvmField val MenuOpen: Icon = DrawnIcon { drawRect(2, 4, 10, 10); drawLine(8, 8, 14, 2); drawLine(10, 2, 14, 2); drawLine(14, 2, 14, 6) }
        @JvmField val Refresh: Icon = DrawnIcon { drawArc(3, 3, 10, 10, 90, 270); polygon(GREY, 8, 0, 12, 3, 8, 6) }
        @JvmField val Resume: Icon = DrawnIcon { polygon(GREEN, 5, 3, 13, 8, 5, 13); fillRect(2, 3, 2, 10) }
        @JvmField val ShowAsTree: Icon = DrawnIcon { drawLine(3, 3, 3, 13); drawLine(3, 7, 7, 7); drawLine(3, 12, 7, 12); drawLine(9, 7, 13, 7); drawLine(9, 12, 13, 12) }
        @JvmField val Suspend: Icon = DrawnIcon { fillRect(4, 3, 3, 10); fillRect(9, 3, 3, 10) }
    }

    object General {
        @JvmField val Add: Icon = DrawnIcon { drawLine(3, 8, 13, 8); drawLine(8, 3, 8, 13) }
        @JvmField val Close: Icon = DrawnIcon { drawLine(4, 4, 12, 12); drawLine(12, 4, 4, 12) }
        @JvmField val ContextHelp: Icon = DrawnIcon { drawOval(1, 1, 14, 14); letter("?", GREY) }
        @JvmField val Error: Icon = DrawnIcon { badge(RED, "!") }
        @JvmField val Information: Icon = DrawnIcon { badge(BLUE, "i") }
        @JvmField val InspectionsOK: Icon = DrawnIcon { color = GREEN; drawLine(3, 8, 7, 12); drawLine(7, 12, 13, 4) }
        @JvmField val Pin_tab: Icon = DrawnIcon { fillOval(5, 2, 6, 6); drawLine(8, 8, 8, 14) }
        @JvmField val Settings: Icon = DrawnIcon { drawOval(4, 4, 8, 8); drawOval(7, 7, 2, 2) }
        @JvmField val Warning: Icon = DrawnIcon { polygon(YELLOW, 8, 1, 15, 15, 1, 15); letter("!", Color.DARK_GRAY) }
    }

    object Nodes {
        @JvmField val Console: Icon = DrawnIcon { drawRect(1, 2, 14, 12); drawLine(4, 6, 6, 8); drawLine(6, 8, 4, 10); drawLine(8, 11, 11, 11) }
        @JvmField val Folder: Icon = DrawnIcon { polygon(Color(0xE0A84A), 1, 3, 6, 3, 8, 5, 15, 5, 15, 14, 1, 14) }
        @JvmField val Package: Icon = DrawnIcon { polygon(Color(0xC0925A), 2, 4, 14, 4, 14, 14, 2, 14); color = Color.WHITE; drawLine(8, 4, 8, 9) }
    }

    object Vcs {
        @JvmField val Branch: Icon = DrawnIcon { drawOval(3, 1, 3, 3); drawOval(3, 12, 3, 3); drawOval(10, 4, 3, 3); drawLine(4, 4, 4, 12); drawLine(11, 7, 5, 11) }
    }
}
