/*
 * Combo box editor for the branch filter that shows the bundle's filter.branches.all message as
 * placeholder text in an empty field.
 */
package io.brilavio.ui

import com.intellij.ui.components.JBTextField

import io.brilavio.BrilaVioBundle

import javax.swing.JTextField
import javax.swing.plaf.basic.BasicComboBoxEditor

class BranchFilterComboEditor : BasicComboBoxEditor() {
    override fun createEditorComponent(): JTextField {
        return JBTextField().apply {
            emptyText.text = BrilaVioBundle.message("filter.branches.all")
        }
    }

    override fun setItem(item: Any?) {
        // Choosing the filter.branches.all entry clears the field so the placeholder shows
        // instead; any other item is set as given.
        super.setItem(if (item == BrilaVioBundle.message("filter.branches.all")) "" else item)
    }
}
