// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): TreeTableModel, a tree model whose nodes have
// columns, shown by a TreeTable. Written from the plug-in's calls.
package com.intellij.ui.treeStructure.treetable

import javax.swing.JTree
import javax.swing.tree.TreeModel

/** The column whose class is TreeTableModel itself is drawn as the tree. */
interface TreeTableModel : TreeModel {
    fun getColumnCount(): Int

    fun getColumnName(column: Int): String

    fun getColumnClass(column: Int): Class<*>

    fun getValueAt(node: Any, column: Int): Any?

    fun isCellEditable(node: Any, column: Int): Boolean

    fun setValueAt(value: Any?, node: Any, column: Int)

    /** Called once with the tree the TreeTable draws. */
    fun setTree(tree: JTree?)
}
