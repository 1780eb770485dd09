// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): Tree, the IDE's JTree, which shows the tooltip
// its cell renderer sets for the row under the pointer. Written from the plug-in's calls.
package com.intellij.ui.treeStructure

import javax.swing.JTree
import javax.swing.ToolTipManager
import javax.swing.tree.TreeNode

class Tree(root: TreeNode) : JTree(root) {
    init {
        ToolTipManager.sharedInstance().registerComponent(this)
    }
}
