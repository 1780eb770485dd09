/*
 * Base action that opens the IDE settings dialog at the Configurable page each subclass passes in.
 * It is dumb-aware, so it stays usable during indexing. Updates run on a background thread, and
 * e.project goes to the dialog even when null.
 */
package io.brilavio.ui.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction

internal abstract class OpenRadarSettingsPageAction(
    private val page: Class<out Configurable>
) : DumbAwareAction() {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        ShowSettingsUtil.getInstance().showSettingsDialog(e.project, page)
    }
}
