// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): JBColor, a colour with a light and a dark variant.
// The stand-in runs a light look and feel, so the colour is the light variant. Written from the plug-in's calls.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

class JBColor(regular: Color, @Suppress("UNUSED_PARAMETER") dark: Color) : Color(regular.rgb, true) {
    constructor(regular: Int, dark: Int) : this(Color(regular), Color(dark))

    companion object {
        @JvmField
        val GRAY: JBColor = JBColor(Color.GRAY, Color(0x808080))

        @JvmField
        val RED: JBColor = JBColor(Color.RED, Color(0xFF6464))

        /** The look and feel's colour under [propertyName], or [defaultColor] when it has none. */
        @JvmStatic
        fun namedColor(propertyName: String, defaultColor: Color): JBColor {
            val color = UIManager.getColor(propertyName) ?: defaultColor
            return color as? JBColor ?: JBColor(color, color)
        }

        @JvmStatic
        fun foreground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK
    }
}
