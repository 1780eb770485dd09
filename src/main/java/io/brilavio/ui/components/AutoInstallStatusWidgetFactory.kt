/*
 * Registers the auto-install status widget for every project and every status bar, and creates a
 * new AutoInstallStatusWidget for each project; its id matches the widget's ID.
 */
package io.brilavio.ui.components

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import io.brilavio.BrilaVioBundle

class AutoInstallStatusWidgetFactory : StatusBarWidgetFactory {
    /**
     * Kept equal to AutoInstallStatusWidget.ID(), the id the widget passes to updateWidget.
     */
    override fun getId(): String = "BrilaVio.AutoInstall"

    override fun getDisplayName(): String = BrilaVioBundle.message("auto.install.status.widget")

    override fun isAvailable(project: Project): Boolean = true

    override fun canBeEnabledOn(statusBar: StatusBar): Boolean = true

    override fun createWidget(project: Project): StatusBarWidget =
        AutoInstallStatusWidget(project)
}
