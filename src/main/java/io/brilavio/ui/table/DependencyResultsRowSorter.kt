/*
 * Sorts the dependency results table with three-state header clicks and re-sorts rows whenever the
 * model changes; column 3 is never sortable.
 */
package io.brilavio.ui.table

import io.brilavio.ui.DependencyResultsTableModel

import javax.swing.RowSorter
import javax.swing.SortOrder
import javax.swing.table.TableRowSorter

class DependencyResultsRowSorter(
    model: DependencyResultsTableModel,
) : TableRowSorter<DependencyResultsTableModel>(model) {
    init {
        sortsOnUpdates = true
        setSortable(3, false)
    }

    // Cycles ascending -> descending -> unsorted.
    override fun toggleSortOrder(column: Int) {
        if (!isSortable(column)) return
        val currentOrder = sortKeys.firstOrNull { it.column == column }?.sortOrder ?: SortOrder.UNSORTED
        sortKeys = when (currentOrder) {
            SortOrder.ASCENDING -> listOf(RowSorter.SortKey(column, SortOrder.DESCENDING))
            SortOrder.DESCENDING -> emptyList()
            else -> listOf(RowSorter.SortKey(column, SortOrder.ASCENDING))
        }
    }
}
