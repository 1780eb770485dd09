/*
 * Renders an Inclusion value as a three-state checkbox, with tooltips that describe what clicking
 * will do. One instance serves every cell, so each call resets state, text, tooltip, colours and
 * enabled flag.
 */
package io.brilavio.ui.actions

import com.intellij.util.ui.ThreeStateCheckBox
import java.awt.Component
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

internal class PublicationInclusionRenderer : ThreeStateCheckBox(), TableCellRenderer {
    override fun getTableCellRendererComponent(
        table: JTable,
        value: Any?,
        selected: Boolean,
        focused: Boolean,
        row: Int,
        column: Int
    ): Component {
        // ALL is shown checked, SOME as partly checked with a "Some" label, and NONE, null or
        // anything else as unchecked.
        state = when (value) {
            RecursivePublicationTreeModel.Inclusion.ALL -> State.SELECTED
            RecursivePublicationTreeModel.Inclusion.SOME -> State.DONT_CARE
            else -> State.NOT_SELECTED
        }
        text = if (value == RecursivePublicationTreeModel.Inclusion.SOME) "Some" else ""
        toolTipText = when (value) {
            RecursivePublicationTreeModel.Inclusion.ALL ->
                "All paths through this occurrence are included. Uncheck to exclude them."
            RecursivePublicationTreeModel.Inclusion.SOME ->
                "Some paths through this occurrence are included. Check to include all."
            else -> "Paths through this occurrence are excluded. Check to include them."
        }
        background = if (selected) table.selectionBackground else table.background
        foreground = if (selected) table.selectionForeground else table.foreground
        // A cell the table will not edit is drawn disabled, matching the editor's reach.
        isEnabled = table.isCellEditable(row, column)
        // Opaque so the selection or table background set above is actually painted.
        isOpaque = true
        return this
    }
}
