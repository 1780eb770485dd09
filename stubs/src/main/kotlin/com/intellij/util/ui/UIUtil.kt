// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): UIUtil fonts and colours, read from the Swing
// look and feel (UIManager). Written from the plug-in's calls.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Font
import javax.swing.UIManager

object UIUtil {
    enum class FontSize { SMALL }

    fun getLabelFont(): Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)

    /** SMALL is two points below the label font, at least 9. */
    fun getLabelFont(size: FontSize): Font = getLabelFont().let { it.deriveFont(maxOf(it.size2D - 2f, 9f)) }

    fun getLabelForeground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK

    /** Muted text for hints and secondary details. */
    fun getContextHelpForeground(): Color =
        UIManager.getColor("Label.disabledForeground") ?: Color(0x787878)

    fun getPanelBackground(): Color = UIManager.getColor("Panel.background") ?: Color(0xEEEEEE)

    fun getTreeSelectionForeground(focused: Boolean): Color =
        (if (focused) UIManager.getColor("Tree.selectionForeground") else UIManager.getColor("Tree.selectionInactiveForeground"))
            ?: UIManager.getColor("Tree.selectionForeground")
            ?: getLabelForeground()
}
