/*
 * Paints the cells of a publication TreeTable, flagging each cell that the model reports as a
 * problem. Every call first resets colours, icon and tooltip, then finds the row's tree node and
 * asks the model about that cell under the current acceptsDirty setting. A problem gives a
 * red-bordered error cell with the message as tooltip. A cell in editable model column 3 with no
 * problem gets an edit icon and hint instead.
 */
package io.brilavio.ui.actions

import com.intellij.icons.AllIcons
import com.intellij.ui.JBColor
import com.intellij.ui.treeStructure.treetable.TreeTable
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

internal class PublicationInputRenderer(
    private val model: RecursivePublicationTreeModel,
    private val acceptsDirty: () -> Boolean
) : DefaultTableCellRenderer() {
    override fun getTableCellRendererComponent(table: JTable, value: Any?, selected: Boolean, focused: Boolean, row: Int, column: Int): Component {
        super.getTableCellRendererComponent(table, value, selected, focused, row, column)
        // One component paints every cell, so this state is reset each time; otherwise an error
        // icon or tooltip would carry over into the next cell.
        background = if (selected) table.selectionBackground else table.background
        foreground = if (selected) table.selectionForeground else table.foreground
        icon = null
        toolTipText = null
        // Rows with no Node behind them keep the plain look set above.
        val node = (table as TreeTable).tree.getPathForRow(row)?.lastPathComponent as? RecursivePublicationTreeModel.Node ?: return this
        // The model speaks in model indices, so a view index from moved columns must be converted
        // before comparing with 3.
        val modelColumn = table.convertColumnIndexToModel(column)
        // acceptsDirty is read on every paint, so a change to it shows on the next repaint.
        val problem = model.cellProblem(node, modelColumn, acceptsDirty())
        if (problem != null) {
            background = JBColor(Color(0xFCE8E6), Color(0x542B2B))
            foreground = table.foreground
            border = BorderFactory.createCompoundBorder(JBUI.Borders.customLine(JBColor.RED), JBUI.Borders.empty(0, 4))
            icon = AllIcons.General.Error
            toolTipText = problem
            // The placeholder appears only on a problem cell whose value is null or blank.
            if (modelColumn == 3 && value?.toString().isNullOrBlank()) text = "Enter version…"
        } else if (modelColumn == 3 && model.isCellEditable(node, modelColumn)) {
            icon = AllIcons.Actions.Edit
            toolTipText = "Double-click to edit the future version of ${model.item(node).name}."
        }
        return this
    }
}
