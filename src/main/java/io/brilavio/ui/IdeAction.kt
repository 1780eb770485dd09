/*
 * Turns two lambdas into a dumb-aware IDE action.
 */
package io.brilavio.ui

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

import javax.swing.Icon

class IdeAction(
    text: String,
    icon: Icon?,
    private val action: () -> Unit,
    private val enabled: () -> Boolean,
) : DumbAwareAction(text, null, icon) {
    /**
     * The first lambda runs on click.
     */
    override fun actionPerformed(e: AnActionEvent) = action()

    override fun update(e: AnActionEvent) {
        // The enabled lambda is called on every update, so the enabled state follows the panel's
        // current state.
        e.presentation.isEnabled = enabled()
    }
}
