// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): TextFieldWithAutoCompletion, a text field that
// offers the given variants starting with what has been typed in a drop-down below it. Written from the plug-in's
// calls.
package com.intellij.ui

import com.intellij.openapi.project.Project
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent

class TextFieldWithAutoCompletion private constructor(private val variants: Collection<String>, text: String?) : JTextField(text) {
    private val suggestions = JPopupMenu().apply { isFocusable = false }

    init {
        document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                SwingUtilities.invokeLater { suggest() }
            }
        })
        addFocusListener(object : FocusAdapter() {
            override fun focusLost(event: FocusEvent) {
                suggestions.isVisible = false
            }
        })
    }

    private fun suggest() {
        suggestions.isVisible = false
        if (!isShowing || !hasFocus()) return
        val typed = getText()
        val matches = variants.filter { it.startsWith(typed, ignoreCase = true) && it != typed }.take(MAX_SUGGESTIONS)
        if (typed.isEmpty() || matches.isEmpty()) return
        suggestions.removeAll()
        matches.forEach { variant ->
            suggestions.add(JMenuItem(variant).apply {
                addActionListener {
                    this@TextFieldWithAutoCompletion.text = variant
                    this@TextFieldWithAutoCompletion.requestFocusInWindow()
                }
            })
        }
        suggestions.show(this, 0, height)
    }

    companion object {
        private const val MAX_SUGGESTIONS = 10

        /** [showCompletionHint] would show a hint on how to complete; the stand-in shows none. */
        @JvmStatic
        fun create(
            project: Project?,
            items: Collection<String>,
            @Suppress("UNUSED_PARAMETER") showCompletionHint: Boolean,
            text: String?,
        ): TextFieldWithAutoCompletion = TextFieldWithAutoCompletion(items, text)
    }
}
