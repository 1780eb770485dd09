// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): TreeTable, a JTable whose rows are the visible
// rows of a tree and whose tree column is drawn by that tree. Written from the plug-in's calls.
package com.intellij.ui.treeStructure.treetable

import java.awt.Component
import java.awt.Graphics
import java.awt.event.MouseEvent
import java.util.EventObject
import javax.swing.AbstractCellEditor
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.table.AbstractTableModel
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

/**
 * The table model is an [AbstractTableModel] over the tree's visible rows: expanding or collapsing a node changes
 * the rows. The tree's selection follows the table's row selection. A click left of a node in the tree column
 * (on its expand handle) expands or collapses it.
 */
class TreeTable(private val treeTableModel: TreeTableModel) : JTable() {
    private var treeRenderer: TreeRenderer? = null
    private var syncingSelection = false

    val tree: JTree get() = treeRenderer!!

    init {
        val renderer = TreeRenderer()
        treeRenderer = renderer
        renderer.rowHeight = rowHeight
        treeTableModel.setTree(renderer)
        val rows = RowsModel()
        model = rows
        renderer.addTreeExpansionListener(object : TreeExpansionListener {
            override fun treeExpanded(event: TreeExpansionEvent) = rowsChanged(rows)
            override fun treeCollapsed(event: TreeExpansionEvent) = rowsChanged(rows)
        })
        treeTableModel.addTreeModelListener(object : TreeModelListener {
            override fun treeNodesChanged(event: TreeModelEvent) = rowsChanged(rows)
            override fun treeNodesInserted(event: TreeModelEvent) = rowsChanged(rows)
            override fun treeNodesRemoved(event: TreeModelEvent) = rowsChanged(rows)
            override fun treeStructureChanged(event: TreeModelEvent) = rowsChanged(rows)
        })
        selectionModel.addListSelectionListener {
            if (syncingSelection) return@addListSelectionListener
            renderer.selectionRows = selectedRows
        }
        setDefaultRenderer(TreeTableModel::class.java, renderer)
        setDefaultEditor(TreeTableModel::class.java, HandleEditor())
    }

    fun setRootVisible(visible: Boolean) {
        tree.isRootVisible = visible
        (model as AbstractTableModel).fireTableDataChanged()
    }

    override fun setRowHeight(rowHeight: Int) {
        super.setRowHeight(rowHeight)
        treeRenderer?.rowHeight = rowHeight
    }

    /** Refreshes the rows and selects again the rows of the tree's selected paths. */
    private fun rowsChanged(rows: RowsModel) {
        val paths = tree.selectionPaths
        syncingSelection = true
        try {
            rows.fireTableDataChanged()
            paths?.forEach { path ->
                val row = tree.getRowForPath(path)
                if (row >= 0) addRowSelectionInterval(row, row)
            }
        } finally {
            syncingSelection = false
        }
    }

    private fun nodeAt(row: Int): Any? = tree.getPathForRow(row)?.lastPathComponent

    private inner class RowsModel : AbstractTableModel() {
        override fun getRowCount(): Int = treeRenderer?.rowCount ?: 0
        override fun getColumnCount(): Int = treeTableModel.getColumnCount()
        override fun getColumnName(column: Int): String = treeTableModel.getColumnName(column)
        override fun getColumnClass(column: Int): Class<*> = treeTableModel.getColumnClass(column)
        override fun getValueAt(row: Int, column: Int): Any? = nodeAt(row)?.let { treeTableModel.getValueAt(it, column) }
        override fun isCellEditable(row: Int, column: Int): Boolean =
            nodeAt(row)?.let { treeTableModel.isCellEditable(it, column) } ?: false

        override fun setValueAt(value: Any?, row: Int, column: Int) {
            nodeAt(row)?.let { treeTableModel.setValueAt(value, it, column) }
        }
    }

    /** The tree, drawn one row at a time as the cell of the tree column. */
    private inner class TreeRenderer : JTree(treeTableModel), TableCellRenderer {
        private var visibleRow = 0

        override fun setBounds(x: Int, y: Int, width: Int, height: Int) {
            super.setBounds(x, 0, width, this@TreeTable.height)
        }

        override fun paint(g: Graphics) {
            g.translate(0, -visibleRow * rowHeight)
            super.paint(g)
        }

        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int,
        ): Component {
            background = if (isSelected) table.selectionBackground else table.background
            visibleRow = row
            return this
        }
    }

    /** Never edits; a click on a node's expand handle expands or collapses the node. */
    private inner class HandleEditor : AbstractCellEditor(), TableCellEditor {
        override fun getCellEditorValue(): Any? = null

        override fun getTableCellEditorComponent(table: JTable, value: Any?, isSelected: Boolean, row: Int, column: Int): Component = tree

        override fun isCellEditable(event: EventObject?): Boolean {
            if (event is MouseEvent && event.id == MouseEvent.MOUSE_PRESSED) {
                val row = rowAtPoint(event.point)
                val column = columnAtPoint(event.point)
                val path = tree.getPathForRow(row)
                val bounds = tree.getRowBounds(row)
                if (path != null && bounds != null && column >= 0) {
                    val x = event.x - getCellRect(row, column, true).x
                    if (x < bounds.x && !tree.model.isLeaf(path.lastPathComponent)) {
                        if (tree.isExpanded(path)) tree.collapsePath(path) else tree.expandPath(path)
                    }
                }
            }
            return false
        }
    }
}
