/*
 * Base action that opens the dependency tool window at a tab fixed by each subclass. update shows
 * and enables it only when the event has a project, and actionPerformed does nothing without one.
 * It is dumb-aware, so it works during indexing, and its update runs on a background thread.
 */
package io.brilavio.ui.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import io.brilavio.ui.DependencyToolWindowTab
import io.brilavio.ui.openDependencyToolWindow

internal abstract class OpenRadarTabAction(
    private val tab: DependencyToolWindowTab
) : DumbAwareAction() {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        e.project?.let { openDependencyToolWindow(it, tab) }
    }
}
