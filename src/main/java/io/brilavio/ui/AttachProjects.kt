/*
 * Attaches each match's project path to the current IDE project, one match at a time, through the
 * platform's attach processor for that path.
 */
package io.brilavio.ui

import com.intellij.openapi.ui.Messages
import com.intellij.projectImport.ProjectAttachProcessor

import io.brilavio.BrilaVioBundle
import io.brilavio.model.DependencyMatch

import java.util.concurrent.CancellationException

internal suspend fun DependencyToolWindowPanel.attachProjects(items: List<DependencyMatch>) {
    items.forEach { item ->
        val processor = ProjectAttachProcessor.getProcessor(project, item.projectPath, null) ?: return@forEach
        try {
            processor.beforeAttach(project)
            processor.attachToProjectAsync(project, item.projectPath, null)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of showing an error dialog.
            throw error
        } catch (error: Exception) {
            Messages.showErrorDialog(
                project,
                error.message.orEmpty(),
                BrilaVioBundle.message("table.action.attach"),
            )
            // The first failure ends the whole loop, so later matches are not attached.
            return
        }
    }
}
