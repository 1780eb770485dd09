/*
 * Backs the dependency results table with a list of DependencyMatch rows. setData replaces the
 * whole list, replaceOrRemove changes one row chosen by project path, and updateItems rewrites
 * rows in bulk; each fires the narrowest matching table event. getItem and allItems give read
 * access, and allItems returns a copy.
 */
package io.brilavio.ui

import io.brilavio.BrilaVioBundle
import io.brilavio.model.DependencyMatch
import java.nio.file.Path
import javax.swing.table.AbstractTableModel

/**
 * Dependencies are shown in a four-column table. The final column holds the
 * action menu trigger and is the only editable one.
 */
class DependencyResultsTableModel : AbstractTableModel() {
    private val columns = listOf(
        "table.column.project",
        "table.column.version",
        "table.column.branch",
        "table.column.actions",
    )

    private val rows = mutableListOf<DependencyMatch>()

    override fun getRowCount(): Int = rows.size

    override fun getColumnCount(): Int = columns.size

    override fun getColumnName(column: Int): String = BrilaVioBundle.message(columns[column])

    override fun getColumnClass(columnIndex: Int): Class<*> = String::class.java

    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean =
        columnIndex == 3

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
        val item = rows[rowIndex]
        return when (columnIndex) {
            0 -> item.projectName
            1 -> item.dependencyVersion
            // Dirty checkouts show the branch with a dirty marker.
            2 -> if (item.isDirty) BrilaVioBundle.message("branch.dirty", item.branch) else item.branch
            3 -> "⋮"
            else -> ""
        }
    }

    fun setData(items: List<DependencyMatch>) {
        rows.clear()
        rows += items
        fireTableDataChanged()
    }

    fun getItem(row: Int): DependencyMatch = rows[row]

    /**
     * Only the first row with a matching projectPath is considered: if found with an item it is
     * replaced, if found with null it is removed, if absent with an item that item is appended,
     * and if absent with null nothing happens.
     */
    fun replaceOrRemove(projectPath: Path, item: DependencyMatch?) {
        val index = rows.indexOfFirst { it.projectPath == projectPath }
        when {
            index >= 0 && item != null -> {
                rows[index] = item
                fireTableRowsUpdated(index, index)
            }
            index >= 0 -> {
                rows.removeAt(index)
                fireTableRowsDeleted(index, index)
            }
            item != null -> {
                rows += item
                fireTableRowsInserted(rows.lastIndex, rows.lastIndex)
            }
        }
    }

    /**
     * Rows are compared with equals, so a transform that returns an equal value fires nothing. One
     * event covers the first through the last changed row: for example, changes at rows 1 and 3
     * fire an update for rows 1..3, which includes the unchanged row 2.
     */
    fun updateItems(transform: (DependencyMatch) -> DependencyMatch) {
        var firstChanged = -1
        var lastChanged = -1
        rows.indices.forEach { index ->
            val updated = transform(rows[index])
            if (updated != rows[index]) {
                rows[index] = updated
                if (firstChanged < 0) {
                    firstChanged = index
                }
                lastChanged = index
            }
        }
        if (firstChanged >= 0) {
            fireTableRowsUpdated(firstChanged, lastChanged)
        }
    }

    fun allItems(): List<DependencyMatch> = rows.toList()
}
