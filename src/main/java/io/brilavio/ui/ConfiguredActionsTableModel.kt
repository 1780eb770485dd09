/*
 * Backs a six-column Swing table of ConfiguredActionState rows: setting actions loads a list,
 * setValueAt replaces the edited row with a modified copy, and reading actions returns a snapshot of
 * the list. Rows that ActionPresetCatalog reports as built-in show a fixed command text and empty
 * arguments, and only their name and icon can be edited. Every change fires the matching table
 * event so the view stays in step with the list.
 */
package io.brilavio.ui

import io.brilavio.BrilaVioBundle
import io.brilavio.configuration.ActionPresetCatalog
import io.brilavio.configuration.ConfiguredActionArgumentCodec
import io.brilavio.model.ConfiguredActionState
import javax.swing.table.AbstractTableModel

/**
 * Editable model for operator-defined actions.
 */
class ConfiguredActionsTableModel : AbstractTableModel() {
    private val rows = mutableListOf<ConfiguredActionState>()

    override fun getRowCount(): Int = rows.size

    override fun getColumnCount(): Int = 6

    override fun getColumnName(column: Int): String =
        when (column) {
            0 -> BrilaVioBundle.message("settings.actions.column.name")
            1 -> BrilaVioBundle.message("settings.actions.column.command")
            2 -> BrilaVioBundle.message("settings.actions.column.icon")
            3 -> BrilaVioBundle.message("settings.actions.column.arguments")
            4 -> BrilaVioBundle.message("settings.actions.column.bulk")
            5 -> BrilaVioBundle.message("settings.actions.column.parallel")
            else -> ""
        }

    /**
     * Declaring Boolean for the bulk and parallel columns makes JTable render and edit them as
     * checkboxes.
     */
    override fun getColumnClass(columnIndex: Int): Class<*> =
        when (columnIndex) {
            4, 5 -> java.lang.Boolean::class.java
            else -> String::class.java
        }

    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean =
        rowIndex in rows.indices &&
            columnIndex in 0 until columnCount &&
            // Built-in actions keep their command, arguments, bulk and parallel flags.
            !(columnIndex in setOf(1, 3, 4, 5) && ActionPresetCatalog.isBuiltIn(rows[rowIndex]))

    /**
     * A row index out of range yields a type-matching value from defaultValue instead of throwing.
     */
    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
        val row = rows.getOrNull(rowIndex) ?: return defaultValue(columnIndex)
        return when (columnIndex) {
            0 -> row.name
            // The localized placeholder shown here is never written back as a command, because
            // isCellEditable blocks column 1 for built-in rows.
            1 -> if (ActionPresetCatalog.isBuiltIn(row)) {
                BrilaVioBundle.message("settings.actions.command.built.in")
            } else {
                row.command
            }
            2 -> row.iconId
            3 -> if (ActionPresetCatalog.isBuiltIn(row)) "" else ConfiguredActionArgumentCodec.format(row.arguments)
            4 -> row.availableInBulk
            5 -> row.parallel
            else -> ""
        }
    }

    override fun setValueAt(value: Any?, rowIndex: Int, columnIndex: Int) {
        val row = rows.getOrNull(rowIndex) ?: return
        rows[rowIndex] =
            when (columnIndex) {
                0 -> row.copy(name = value?.toString().orEmpty())
                1 -> row.copy(command = value?.toString().orEmpty())
                // A null or blank icon id is stored as "run", so clearing the cell still leaves a
                // valid icon id.
                2 -> row.copy(iconId = value?.toString().orEmpty().ifBlank { "run" })
                // The text is parsed by the same codec whose format produces the text shown in
                // getValueAt.
                3 -> row.copy(arguments = ConfiguredActionArgumentCodec.parse(value?.toString().orEmpty()))
                // Any value that is not a Boolean, including null, is stored as false.
                4 -> row.copy(availableInBulk = value as? Boolean ?: false)
                5 -> row.copy(parallel = value as? Boolean ?: false)
                else -> row
            }
        fireTableRowsUpdated(rowIndex, rowIndex)
    }

    var actions: List<ConfiguredActionState>
        get() = rows.toList()
        set(actions) {
            rows.clear()
            rows += actions
            fireTableDataChanged()
        }

    /**
     * Appends at the end, so the new row's index is the previous size; with no argument, a default
     * ConfiguredActionState is added.
     */
    fun addAction(action: ConfiguredActionState = ConfiguredActionState()) {
        val row = rows.size
        rows += action
        fireTableRowsInserted(row, row)
    }

    fun removeRow(row: Int) {
        if (row !in rows.indices) {
            return
        }
        rows.removeAt(row)
        fireTableRowsDeleted(row, row)
    }

    private fun defaultValue(columnIndex: Int): Any =
        if (columnIndex in 4..5) false else ""
}
