// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the style and colour of one text fragment of a
// SimpleColoredComponent. Written from the plug-in's calls.
package com.intellij.ui

import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.Font

/** [style] holds Font.BOLD / Font.ITALIC bits and may add [STYLE_SEARCH_MATCH]; a null [fgColor] uses the component's. */
class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
    val fontStyle: Int get() = style and (Font.BOLD or Font.ITALIC)
    val isSearchMatch: Boolean get() = style and STYLE_SEARCH_MATCH != 0

    companion object {
        const val STYLE_PLAIN: Int = Font.PLAIN
        const val STYLE_BOLD: Int = Font.BOLD
        const val STYLE_SEARCH_MATCH: Int = 1 shl 8

        @JvmField
        val REGULAR_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(STYLE_PLAIN, null)

        @JvmField
        val GRAYED_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(STYLE_PLAIN, UIUtil.getContextHelpForeground())
    }
}
