/*
 * JBTable for dependency results that adjusts selection, tooltips and right-clicks per column.
 * Model column 3 gets no custom tooltip. Column 2 flags dirty rows through the model item, and
 * view column 0 asks the panel whether the open icon was hit. Right-button events never reach the
 * default mouse handling; only popup triggers open the panel's context menu.
 */
package io.brilavio.ui

import com.intellij.ui.table.JBTable

import io.brilavio.BrilaVioBundle

import java.awt.event.MouseEvent

import javax.swing.SwingUtilities

class ResultsTable(
    private val panel: DependencyToolWindowPanel,
    model: DependencyResultsTableModel,
) : JBTable(model) {
    override fun changeSelection(
        rowIndex: Int,
        columnIndex: Int,
        toggleSelection: Boolean,
        extendSelection: Boolean,
    ) {
        // A plain click in model column 3 of an already selected row keeps
        // the current selection unchanged.
        if (
            convertColumnIndexToModel(columnIndex) == 3 &&
            isRowSelected(rowIndex) &&
            !toggleSelection &&
            !extendSelection
        ) {
            return
        }
        super.changeSelection(rowIndex, columnIndex, toggleSelection, extendSelection)
    }

    override fun getToolTipText(event: MouseEvent): String? {
        val row = rowAtPoint(event.point)
        val column = columnAtPoint(event.point)
        // Points outside any cell and model column 3 keep JBTable's default tooltip lookup.
        if (row < 0 || column < 0 || convertColumnIndexToModel(column) == 3) {
            return super.getToolTipText(event)
        }
        // The view row is converted to a model index because sorting or filtering can reorder
        // rows.
        if (convertColumnIndexToModel(column) == 2 &&
            panel.tableModel.getItem(convertRowIndexToModel(row)).isDirty
        ) {
            return BrilaVioBundle.message("branch.dirty.tooltip")
        }
        // This tests view column 0, not a model column, so it applies to whichever column is shown
        // first.
        return if (column == 0 && panel.isPathOpenIconHit(row, column, event.x)) {
            BrilaVioBundle.message("table.action.open")
        } else {
            null
        }
    }

    override fun processMouseEvent(event: MouseEvent) {
        // Ordinary events go to JBTable. Right-button events and popup triggers stop here and
        // never reach the default handling.
        if (!event.isPopupTrigger && !SwingUtilities.isRightMouseButton(event)) {
            super.processMouseEvent(event)
            return
        }
        // Only an event flagged as a popup trigger opens the menu; other right-button events are
        // dropped.
        if (event.isPopupTrigger) {
            panel.showTableContextMenu(event)
        }
    }
}
