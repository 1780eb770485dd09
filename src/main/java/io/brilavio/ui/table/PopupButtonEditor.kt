/*
 * Table cell editor that reuses one button for every row. The row is recorded when the editor
 * component is requested, so the click handler can report which row was clicked along with the
 * button. isBusy disables the button for rows that report busy.
 */
package io.brilavio.ui.table

import io.brilavio.ui.components.ideHoverBackground
import java.awt.Component
import javax.swing.AbstractCellEditor
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.table.TableCellEditor

/** Cell editor showing a button that reports the edited row and button when clicked. */
internal class PopupButtonEditor(
    private val isBusy: (Int) -> Boolean,
    private val onClick: (Int, JComponent) -> Unit,
) : AbstractCellEditor(), TableCellEditor {
    private val button = FlatCellActionButton()
    /**
     * The row stays at -1 until the first edit. A click before then skips onClick.
     */
    private var row = -1

    init {
        button.addActionListener {
            if (row >= 0) onClick(row, button)
            // Editing stops after every click, whether or not onClick ran, so the table always
            // leaves the editor state.
            fireEditingStopped()
        }
    }

    /**
     * The button label is returned unchanged; clicking never produces a new cell value.
     */
    override fun getCellEditorValue(): Any = button.text

    override fun getTableCellEditorComponent(
        table: JTable,
        value: Any?,
        isSelected: Boolean,
        row: Int,
        column: Int,
    ): Component {
        this.row = row
        button.text = value?.toString().orEmpty()
        button.isEnabled = !isBusy(row)
        // Selected rows use the table's selection colors so the button blends into the highlighted
        // row.
        button.background = if (isSelected) table.selectionBackground else ideHoverBackground()
        button.foreground = if (isSelected) table.selectionForeground else ideActionForeground()
        return button
    }
}
