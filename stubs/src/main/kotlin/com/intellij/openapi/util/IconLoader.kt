// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): IconLoader, which loads the plug-in's icon
// resources. Swing decodes PNG, GIF and JPEG; an SVG, or a resource it can't decode or find, gives a blank icon of
// 16x16. Written from the plug-in's calls.
package com.intellij.openapi.util

import java.awt.Component
import java.awt.Graphics
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.GrayFilter
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JLabel

object IconLoader {
    private object BlankIcon : Icon {
        override fun getIconWidth(): Int = 16
        override fun getIconHeight(): Int = 16
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) = Unit
    }

    /** [path] is resolved against [aClass] as Class.getResource does (a leading slash means the resource root). */
    @JvmStatic
    fun getIcon(path: String, aClass: Class<*>): Icon {
        val resource = aClass.getResource(path) ?: return BlankIcon
        val image = runCatching { ImageIO.read(resource) }.getOrNull() ?: return BlankIcon
        return ImageIcon(image)
    }

    /** The icon painted in grey, as Swing shows a disabled label's icon. */
    @JvmStatic
    fun getDisabledIcon(icon: Icon): Icon {
        val width = icon.iconWidth.coerceAtLeast(1)
        val height = icon.iconHeight.coerceAtLeast(1)
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        try {
            icon.paintIcon(JLabel(), g, 0, 0)
        } finally {
            g.dispose()
        }
        return ImageIcon(GrayFilter.createDisabledImage(image))
    }
}
