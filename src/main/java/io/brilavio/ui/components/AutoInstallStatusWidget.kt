/*
 * Shows the project's auto-install status as a status-bar icon, and reads the icon and tooltip
 * fresh from AutoInstallStatusService state on every call. install keeps the status bar and
 * subscribes to the service's topic on a connection tied to this widget. Each status message then
 * calls updateWidget, which re-queries the icon and tooltip. A click activates the "Dependency
 * Radar" tool window if it is registered.
 */
package io.brilavio.ui.components

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.Consumer
import io.brilavio.BrilaVioBundle
import io.brilavio.ui.state.AutoInstallStatusService
import java.awt.event.MouseEvent
import javax.swing.Icon

internal class AutoInstallStatusWidget(private val project: Project) : StatusBarWidget, StatusBarWidget.IconPresentation {
    private var statusBar: StatusBar? = null

    /**
     * The getter fetches the service on each read, so the widget caches no status of its own.
     */
    private val state: AutoInstallStatusService.State
        get() = project.service<AutoInstallStatusService>().state

    override fun ID(): String = "BrilaVio.AutoInstall"

    override fun getPresentation(): StatusBarWidget.WidgetPresentation = this

    /**
     * Any status not listed here, including unknown strings, falls back to the enabled icon.
     */
    override fun getIcon(): Icon = when (state.status) {
        "waiting" -> BrilaVioIcons.autoInstallWaiting
        "running" -> BrilaVioIcons.autoInstallRunning
        "paused" -> BrilaVioIcons.autoInstallPaused
        "disabled" -> BrilaVioIcons.autoInstallDisabled
        "inactive" -> BrilaVioIcons.autoInstallInactive
        else -> BrilaVioIcons.autoInstallEnabled
    }

    override fun getTooltipText(): String {
        // The state is read once so that the status check and the key built from it come from the
        // same snapshot.
        val current = state
        val key = if (current.status == "paused") {
            // A paused status takes its key from the state itself; other statuses build one, for
            // example "running" gives "auto.install.status.running.tooltip".
            current.deferredKey!!
        } else {
            "auto.install.status.${current.status}.tooltip"
        }
        return BrilaVioBundle.message(key)
    }

    override fun getClickConsumer(): Consumer<MouseEvent> = Consumer {
        ToolWindowManager.getInstance(project).getToolWindow("Dependency Radar")?.activate(null)
    }

    override fun install(statusBar: StatusBar) {
        this.statusBar = statusBar
        // connect(this) ends the subscription when this widget is disposed; the listener reads
        // statusBar at call time rather than capturing it.
        project.messageBus.connect(this).subscribe(AutoInstallStatusService.TOPIC, AutoInstallStatusService.Listener {
            this.statusBar?.updateWidget(ID())
        })
    }

    override fun dispose() {
        // Once this is cleared, any later listener call skips updateWidget.
        statusBar = null
    }
}
