/*
 * Renders action-button cells using three prebuilt components that are reused across rows. A busy
 * row shows the animated progress label. A blank value shows an empty label. Any other value shows
 * a centred text label whose background reflects selection or hover. The hover cell is read from
 * two table client properties, compared by equality with the view row and column.
 */
package io.brilavio.ui.table

import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBLabel
import io.brilavio.BrilaVioBundle
import io.brilavio.ui.components.ideHoverBackground
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

/**
 * isBusy receives the view row index exactly as the table passes it, with no conversion to a model
 * index.
 */
internal class ButtonRenderer(private val isBusy: (Int) -> Boolean) : TableCellRenderer {
    private val label = JLabel().apply {
        horizontalAlignment = javax.swing.SwingConstants.CENTER
        isOpaque = true
    }
    private val empty = JBLabel()
    private val progress = JLabel(AnimatedIcon.Default()).apply {
        horizontalAlignment = javax.swing.SwingConstants.CENTER
        toolTipText = BrilaVioBundle.message("action.in.progress")
        isOpaque = true
    }

    override fun getTableCellRendererComponent(table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
        // The busy check comes before the value check, so a busy row shows the spinner even when
        // its value is blank.
        if (isBusy(row)) {
            progress.background = if (isSelected) table.selectionBackground else table.background
            return progress
        }
        val text = value?.toString().orEmpty()
        // A null value and a whitespace-only value both end up here and get the plain empty label,
        // with no background colour applied.
        if (text.isBlank()) return empty
        label.text = text
        val hovered = table.getClientProperty(HOVER_ROW_PROPERTY) == row &&
            table.getClientProperty(HOVER_COLUMN_PROPERTY) == column
        val defaultBackground = if (isSelected) table.selectionBackground else table.background
        // The hover colour is used only on unselected cells, so the selection background always
        // wins on a hovered selected cell.
        label.background = if (hovered && !isSelected) ideHoverBackground() else defaultBackground
        label.foreground = if (isSelected) table.selectionForeground else ideActionForeground()
        return label
    }
}
