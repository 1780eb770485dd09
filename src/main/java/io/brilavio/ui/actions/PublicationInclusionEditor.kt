/*
 * Table cell editor that edits a three-valued Inclusion as a plain checkbox. ALL shows as checked;
 * SOME, NONE or null show as unchecked. On commit, checked becomes ALL and unchecked becomes NONE,
 * so editing a SOME cell always yields ALL or NONE.
 */
package io.brilavio.ui.actions

import java.awt.Component
import javax.swing.DefaultCellEditor
import javax.swing.JCheckBox
import javax.swing.JTable

internal class PublicationInclusionEditor : DefaultCellEditor(JCheckBox()) {
    override fun getTableCellEditorComponent(
        table: JTable,
        value: Any?,
        selected: Boolean,
        row: Int,
        column: Int
    ): Component = super.getTableCellEditorComponent(
        table,
        value == RecursivePublicationTreeModel.Inclusion.ALL,
        selected,
        row,
        column
    )

    override fun getCellEditorValue(): Any =
        if (super.getCellEditorValue() == true) RecursivePublicationTreeModel.Inclusion.ALL
        else RecursivePublicationTreeModel.Inclusion.NONE
}
