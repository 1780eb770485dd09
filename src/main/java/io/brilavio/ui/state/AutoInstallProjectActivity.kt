/*
 * Starts the project's auto-install service when the project opens: the service is obtained on the
 * EDT, and its start runs from the startup activity's coroutine.
 */
package io.brilavio.ui.state

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AutoInstallProjectActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        withContext(Dispatchers.EDT) { project.service<AutoInstallProjectService>() }.start()
    }
}
