/*
 * Excludes local directories picked in the IDE from the radar. Its update check runs on a
 * background thread and shows the action only when a project is open and at least one selected
 * file is a local directory.
 */
package io.brilavio.ui.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction

class ExcludeDirectoryAction : DumbAwareAction() {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val files = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY)
        e.presentation.isEnabledAndVisible = e.project != null &&
            files?.any { it.isDirectory && it.isInLocalFileSystem } == true
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val files = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY) ?: emptyArray()
        // Mixed selections keep only local directories; files and non-local entries are dropped
        // before the shared exclusion routine.
        val paths = files
            .filter { it.isDirectory && it.isInLocalFileSystem }
            .map { it.toNioPath() }
        excludeDirectories(project, paths)
    }
}
