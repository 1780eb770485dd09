/*
 * Swing row filter that keeps a table row only when the result filter matches the model item at
 * that row's model index.
 */
package io.brilavio.ui

import io.brilavio.ui.state.DependencyResultFilter

import javax.swing.RowFilter

internal class ApplyFiltersRowFilter(private val filter: DependencyResultFilter) :
    RowFilter<DependencyResultsTableModel, Int>() {
    override fun include(entry: Entry<out DependencyResultsTableModel, out Int>): Boolean {
        return filter.matches(entry.model.getItem(entry.identifier))
    }
}
