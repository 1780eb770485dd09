/*
 * Keeps a JTable's selection attached to the same projects across model updates. It records
 * selected rows by project path rather than row index, runs the update with the selection cleared
 * and marked as adjusting, then reselects whichever rows now hold those paths. selectedItems and
 * pathAt translate view rows to model items. updateDepth counts nested preserveSelection calls, so
 * isUpdatingSelection stays true during an update, and onSelectionRestored fires only when the
 * outermost call ends.
 */
package io.brilavio.ui.table

import io.brilavio.model.DependencyMatch
import io.brilavio.ui.DependencyResultsTableModel

import java.nio.file.Path

import javax.swing.DefaultListSelectionModel
import javax.swing.JTable

/**
 * Converts JTable view indices to model indices and keeps model changes apart from the selection.
 *
 * The selection is restored by project identity ([DependencyMatch.projectPath]), not by row:
 * rows may be re-sorted and move. Lead and anchor are carried over the same way; if their row is
 * gone, they fall back to the first/last selected row. The [onSelectionRestored] callback runs
 * only once the outermost call has finished.
 */
internal class DependencyTableSelectionController(
    private val table: JTable,
    private val model: DependencyResultsTableModel,
    private val onSelectionRestored: () -> Unit = {},
) {
    // Incremented on entry to preserveSelection and decremented in its finally block, so an update
    // that calls preserveSelection again keeps the count above zero.
    private var updateDepth: Int = 0

    val isUpdatingSelection: Boolean
        get() = updateDepth > 0

    /**
     * Selected projects in view-row order. The view rows are the source of the list because
     * sorting is applied by the view on top of the model.
     */
    fun selectedItems(): List<DependencyMatch> =
        table.selectedRows
            .asSequence()
            .filter { it in 0..<table.rowCount }
            .map { viewRow -> table.convertRowIndexToModel(viewRow) }
            .filter { it in 0..<model.rowCount }
            .map { modelRow -> model.getItem(modelRow) }
            .toList()

    /**
     * If the row is already selected, the existing selection is kept; otherwise it becomes the
     * only selected row.
     */
    fun selectForPopup(modelRow: Int) {
        // A model row that is filtered out of the view converts to -1, and the selection is then
        // left unchanged.
        val viewRow = table.convertRowIndexToView(modelRow)
        if (viewRow >= 0 && !table.isRowSelected(viewRow)) {
            table.setRowSelectionInterval(viewRow, viewRow)
        }
    }

    fun preserveSelection(update: () -> Unit) {
        // The linked set drops duplicate paths and keeps them in view-row order.
        val paths = selectedItems().mapTo(linkedSetOf()) { it.projectPath }
        val selection = table.selectionModel
        // Anchor and lead are captured as paths because their row indices may point at other
        // projects after the update; an index outside the rows becomes null.
        val anchor = pathAt(selection.anchorSelectionIndex)
        val lead = pathAt(selection.leadSelectionIndex)
        // This value is restored in the finally block, so a caller that was already adjusting
        // stays adjusting.
        val wasAdjusting = selection.valueIsAdjusting
        // The steps are never cut off midway: a failing callback must not leave the JTable in
        // valueIsAdjusting or fire an event from a half-restored state.
        var failure: Throwable? = null

        // Every step runs even if an earlier one threw. The first error is kept and rethrown, and
        // later distinct errors are attached as suppressed; the same instance is never added to
        // itself, which addSuppressed rejects.
        fun attempt(block: () -> Unit) {
            try {
                block()
            } catch (error: Throwable) {
                val first = failure
                if (first == null) {
                    failure = error
                } else if (first !== error) {
                    first.addSuppressed(error)
                }
            }
        }

        updateDepth++
        try {
            attempt {
                table.selectionModel.valueIsAdjusting = true
                table.clearSelection()
                update()
            }
            // This runs even if update threw, so the selection is rebuilt against whatever rows
            // the model now holds.
            attempt { restoreSelection(paths, anchor, lead) }
        } finally {
            attempt { table.selectionModel.valueIsAdjusting = wasAdjusting }
            updateDepth--
            if (!isUpdatingSelection) {
                // The callback runs only when the depth is back to zero, so nested calls trigger
                // it once.
                attempt(onSelectionRestored)
            }
        }
        failure?.let { throw it }
    }

    private fun pathAt(viewRow: Int): Path? =
        if (viewRow in 0..<table.rowCount) {
            model.getItem(table.convertRowIndexToModel(viewRow)).projectPath
        } else {
            null
        }

    private fun restoreSelection(
        paths: Set<Path>,
        anchor: Path?,
        lead: Path?,
    ) {
        val viewRows = (0..<table.rowCount).associateBy(::pathAt)
        table.clearSelection()
        // Paths whose project is gone are skipped, and the remaining rows are added in ascending
        // view order.
        paths
            .mapNotNull { viewRows[it] }
            .sorted()
            .forEach { viewRow -> table.addRowSelectionInterval(viewRow, viewRow) }

        val selection = table.selectionModel
        // If the old anchor's project vanished and rows 2 and 5 are selected, the anchor falls
        // back to 2 and the lead to 5. With nothing selected, both become -1.
        val anchorRow = viewRows[anchor] ?: table.selectedRows.firstOrNull() ?: -1
        val leadRow = viewRows[lead] ?: table.selectedRows.lastOrNull() ?: -1
        selection.anchorSelectionIndex = anchorRow
        // The ListSelectionModel interface has no way to move the lead without changing the
        // selection, so this is done only for the default implementation.
        if (selection is DefaultListSelectionModel) selection.moveLeadSelectionIndex(leadRow)
    }
}
