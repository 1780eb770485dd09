/*
 * Holds the project's auto-install state and publishes every real change on a message bus topic,
 * so listeners can re-read the state and its derived status label.
 */
package io.brilavio.ui.state

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

@Service(Service.Level.PROJECT)
internal class AutoInstallStatusService(private val project: Project) {
    /**
     * Only the enabled flag is persisted, and a missing property reads as false; availability,
     * phase and deferral start at their defaults on every load.
     */
    var state: State = State(PropertiesComponent.getInstance(project).getBoolean(ENABLED_PROPERTY, false))
        private set

    fun update(
        enabled: Boolean = state.enabled,
        available: Boolean = state.available,
        phase: AutoInstallController.Phase = state.phase,
        deferredKey: String? = state.deferredKey,
    ) {
        val next = State(enabled, available, phase, deferredKey)
        // Because State is a data class, an update that changes no field publishes no event.
        if (state == next) return
        state = next
        // A disposed project still receives the new state but sends no event.
        if (!project.isDisposed) project.messageBus.syncPublisher(TOPIC).changed()
    }

    data class State(
        val enabled: Boolean,
        val available: Boolean = false,
        val phase: AutoInstallController.Phase = AutoInstallController.Phase.IDLE,
        val deferredKey: String? = null,
    ) {
        val status: String
            get() = when {
                // The checks run in this order, so a state that is enabled but unavailable and has
                // a deferredKey reports "inactive", not "paused".
                !enabled -> "disabled"
                !available -> "inactive"
                deferredKey != null -> "paused"
                phase == AutoInstallController.Phase.RUNNING -> "running"
                phase == AutoInstallController.Phase.WAITING -> "waiting"
                else -> "enabled"
            }
    }

    fun interface Listener { fun changed() }

    companion object {
        val TOPIC: Topic<Listener> = Topic.create("Dependency Radar auto-install status", Listener::class.java)
        const val ENABLED_PROPERTY = "dependency.radar.consumer.autoInstall"
    }
}
