// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): colour arithmetic. Written from the plug-in's calls.
package com.intellij.ui

import java.awt.Color

object ColorUtil {
    /** Moves from [c1] toward [c2] by [balance] (0 gives c1, 1 gives c2), channel by channel. */
    @JvmStatic
    fun mix(c1: Color, c2: Color, balance: Double): Color {
        val ratio = balance.coerceIn(0.0, 1.0)
        fun channel(a: Int, b: Int) = (a + (b - a) * ratio).toInt().coerceIn(0, 255)
        return Color(
            channel(c1.red, c2.red),
            channel(c1.green, c2.green),
            channel(c1.blue, c2.blue),
            channel(c1.alpha, c2.alpha),
        )
    }

    /** True when the colour's perceived brightness is below the middle. */
    @JvmStatic
    fun isDark(color: Color): Boolean = (color.red * 299 + color.green * 587 + color.blue * 114) / 1000 < 128
}
