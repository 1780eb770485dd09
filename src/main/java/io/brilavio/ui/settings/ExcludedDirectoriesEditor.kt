/*
 * Edits a list of excluded directory paths in a one-column table, with a toolbar for adding,
 * editing and removing rows. PathsModel owns the list, and the table and toolbar actions change it
 * through the model's methods, which fire the matching table events. New directories come from a
 * multi-directory file chooser. reset loads a list, and paths() reads it back, including a cell
 * that is still being edited. Duplicates are dropped when paths are loaded, added and read.
 */
package io.brilavio.ui.settings

import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBTextField
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import io.brilavio.BrilaVioBundle
import java.awt.Dimension
import javax.swing.DefaultCellEditor
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.table.AbstractTableModel

internal class ExcludedDirectoriesEditor {
    private val model = PathsModel()
    private val table = JBTable(model).apply {
        fillsViewportHeight = true
        emptyText.text = BrilaVioBundle.message("settings.exclusions.empty")
        // Ends an edit when focus leaves the table, so a typed value is not left pending.
        putClientProperty("terminateEditOnFocusLost", true)
        columnModel.getColumn(0).cellEditor = DefaultCellEditor(JBTextField())
    }
    val component: JPanel = ToolbarDecorator.createDecorator(table)
        .setAddAction { chooseDirectories() }
        .setEditAction {
            // Selecting all the text means that typing replaces the old path.
            if (table.editCellAt(table.selectedRow, 0)) {
                (table.editorComponent as? JTextField)?.apply {
                    requestFocusInWindow()
                    selectAll()
                }
            }
        }
        .setRemoveAction {
            val selectedRows = table.selectedRows
            // The edit is cancelled before rows are removed, so the editor cannot write its value
            // back into a row that has shifted or gone.
            table.cellEditor?.cancelCellEditing()
            model.removeRows(selectedRows)
            // For example, removing rows 3 and 4 of 5 leaves 3 rows, and 3 is clamped to 2, which
            // selects the new last row. An empty table gives -1, so nothing is selected.
            val updatedSelectedRow = selectedRows.firstOrNull()?.coerceAtMost(model.rowCount - 1) ?: -1
            if (updatedSelectedRow >= 0) {
                table.setRowSelectionInterval(updatedSelectedRow, updatedSelectedRow)
            }
        }
        .disableUpDownActions()
        .setPreferredSize(Dimension(0, JBUI.scale(140)))
        .createPanel()

    fun paths(): List<String> {
        // This is a copy, so the edited text does not touch the model's live list.
        val paths = model.paths.toMutableList()
        // Include the text of a cell that is still being edited.
        (table.editorComponent as? JTextField)?.let { editor ->
            paths[table.editingRow] = editor.text
        }
        // distinct keeps the first occurrence of a path, so an edit that duplicates an earlier row
        // collapses into it.
        return paths.distinct()
    }

    fun commitEditing() {
        table.cellEditor?.stopCellEditing()
    }

    fun reset(paths: List<String>) {
        table.cellEditor?.cancelCellEditing()
        model.paths = paths.distinct()
        table.clearSelection()
    }

    private fun chooseDirectories() {
        // A pending edit is saved first, so the rows appended below do not disturb it.
        commitEditing()
        val descriptor = FileChooserDescriptorFactory.multiDirs()
            .withTitle(BrilaVioBundle.message("settings.exclusions.chooser.title"))
        // A cancelled chooser returns an empty array, which addPaths ignores.
        val selected = FileChooser.chooseFiles(descriptor, table, null, null)
        model.addPaths(selected.map { it.toNioPath().toString() })
    }

    private class PathsModel : AbstractTableModel() {
        private val entries = mutableListOf<String>()

        /**
         * The getter exposes the live backing list, and the setter replaces its contents and
         * redraws the whole table.
         */
        var paths: List<String>
            get() = entries
            set(value) {
                entries.clear()
                entries.addAll(value)
                fireTableDataChanged()
            }

        override fun getRowCount(): Int = entries.size

        override fun getColumnCount(): Int = 1

        override fun getColumnName(column: Int): String =
            BrilaVioBundle.message("settings.exclusions.column.path")

        override fun getValueAt(rowIndex: Int, columnIndex: Int): String = entries[rowIndex]

        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = true

        override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
            // The cell editor is a text field, so the value arriving here is a String.
            entries[rowIndex] = aValue as String
            fireTableCellUpdated(rowIndex, columnIndex)
        }

        fun addPaths(paths: List<String>) {
            // For example, adding [a, b, a] to [b] appends only a as one new row.
            val additions = paths.distinct().filter { it !in entries }
            if (additions.isEmpty()) return
            val first = entries.size
            entries += additions
            fireTableRowsInserted(first, entries.lastIndex)
        }

        fun removeRows(rows: IntArray) {
            // Removing the highest index first keeps the lower indices valid; JTable returns
            // selected rows in ascending order.
            rows.reversed().forEach { row ->
                entries.removeAt(row)
                fireTableRowsDeleted(row, row)
            }
        }
    }
}
