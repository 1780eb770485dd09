/*
 * Wraps lambdas as dumb-aware IDE actions that stay usable during indexing: action runs perform on
 * click and re-checks enabled on each update, while disabled gives a label-only entry that does
 * nothing.
 */
package io.brilavio.ui.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

import javax.swing.Icon

object IdeActions {
    fun action(
        text: String,
        icon: Icon? = null,
        enabled: () -> Boolean = { true },
        perform: () -> Unit,
    ): DumbAwareAction = object : DumbAwareAction(text, null, icon) {
        init {
            // Lets the entry run while a modal dialog is showing.
            isEnabledInModalContext = true
        }

        override fun actionPerformed(event: AnActionEvent) = perform()

        override fun update(event: AnActionEvent) {
            event.presentation.isEnabled = enabled()
        }
    }

    fun disabled(text: String): DumbAwareAction = object : DumbAwareAction(text) {
        override fun actionPerformed(event: AnActionEvent) = Unit
        override fun update(event: AnActionEvent) {
            event.presentation.isEnabled = false
        }
    }
}
