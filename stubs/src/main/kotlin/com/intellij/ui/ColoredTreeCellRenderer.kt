// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): ColoredTreeCellRenderer, a tree cell renderer
// that is a SimpleColoredComponent filled by the subclass for each row. Written from the plug-in's calls.
package com.intellij.ui

import com.intellij.util.ui.UIUtil
import java.awt.Component
import javax.swing.JTree
import javax.swing.UIManager
import javax.swing.tree.TreeCellRenderer

abstract class ColoredTreeCellRenderer : SimpleColoredComponent(), TreeCellRenderer {
    /** Clears the previous row, sets the tree's font and the selection colours, then lets the subclass fill the row. */
    final override fun getTreeCellRendererComponent(
        tree: JTree,
        value: Any?,
        selected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean,
    ): Component {
        clear()
        font = tree.font
        isOpaque = selected
        background = if (selected) {
            UIManager.getColor(if (hasFocus) "Tree.selectionBackground" else "Tree.selectionInactiveBackground")
                ?: UIManager.getColor("Tree.selectionBackground")
        } else {
            tree.background
        }
        foreground = if (selected) UIUtil.getTreeSelectionForeground(hasFocus) else tree.foreground
        customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
        return this
    }

    abstract fun customizeCellRenderer(
        tree: JTree,
        value: Any?,
        selected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean,
    )
}
