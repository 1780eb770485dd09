// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): JBUI sizes, insets and borders, unscaled.
// Written from the plug-in's calls.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Insets
import javax.swing.border.Border
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder
import javax.swing.border.MatteBorder

object JBUI {
    /** The stand-in draws at scale 1, so sizes are returned as given. */
    fun scale(value: Int): Int = value

    fun scaleFontSize(size: Float): Float = size

    fun emptyInsets(): Insets = Insets(0, 0, 0, 0)

    fun insets(all: Int): Insets = Insets(all, all, all, all)

    fun insets(top: Int, left: Int, bottom: Int, right: Int): Insets = Insets(top, left, bottom, right)

    fun insetsTop(top: Int): Insets = Insets(top, 0, 0, 0)

    fun insetsBottom(bottom: Int): Insets = Insets(0, 0, bottom, 0)

    fun insetsRight(right: Int): Insets = Insets(0, 0, 0, right)

    object Borders {
        fun empty(): EmptyBorder = EmptyBorder(0, 0, 0, 0)

        fun empty(all: Int): EmptyBorder = EmptyBorder(all, all, all, all)

        fun empty(topAndBottom: Int, leftAndRight: Int): EmptyBorder =
            EmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)

        fun empty(top: Int, left: Int, bottom: Int, right: Int): EmptyBorder = EmptyBorder(top, left, bottom, right)

        fun emptyTop(top: Int): EmptyBorder = EmptyBorder(top, 0, 0, 0)

        fun emptyLeft(left: Int): EmptyBorder = EmptyBorder(0, left, 0, 0)

        fun emptyBottom(bottom: Int): EmptyBorder = EmptyBorder(0, 0, bottom, 0)

        fun emptyRight(right: Int): EmptyBorder = EmptyBorder(0, 0, 0, right)

        /** A line of the given thickness on all four sides. */
        fun customLine(color: Color, thickness: Int = 1): Border =
            MatteBorder(thickness, thickness, thickness, thickness, color)

        fun compound(outside: Border?, inside: Border?): Border = CompoundBorder(outside, inside)
    }
}
