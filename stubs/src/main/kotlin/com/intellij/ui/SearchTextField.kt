// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): SearchTextField, a panel holding the text field
// the user types the search into. Written from the plug-in's calls.
package com.intellij.ui

import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import javax.swing.JPanel

/** [historyEnabled] would keep earlier searches in a drop-down; the stand-in keeps none. */
class SearchTextField(@Suppress("UNUSED_PARAMETER") historyEnabled: Boolean) : JPanel(BorderLayout()) {
    val textEditor: JBTextField = JBTextField()

    val text: String get() = textEditor.text

    init {
        add(textEditor, BorderLayout.CENTER)
    }
}
