/*
 * Holds the application-wide plugin settings, stored in an XML file, and derives effective values
 * from them. updateFrom cleans incoming state before storing it. It then compares the result with
 * the previous state and publishes the version-presentation or exclusions topic only when the
 * matching fields changed, so subscribers react only to what moved.
 */
package io.brilavio.services

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.SerializablePersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import io.brilavio.configuration.ActionPresetCatalog
import io.brilavio.configuration.RegistryRequestPolicy
import io.brilavio.model.ConfiguredActionState
import java.nio.file.Path

@Service(Service.Level.APP)
@State(name = "BrilaVioSettings", storages = [Storage("dependency-radar.xml")])
class BrilaVioSettingsService :
    SerializablePersistentStateComponent<BrilaVioSettingsState>(
        BrilaVioSettingsState()
    ) {

  fun snapshot(): BrilaVioSettingsState = state

  fun defaultProjectsRootDirectory(project: Project?): String {
    val projectRoot = project?.basePath?.let(Path::of) ?: return ""
    // Returns the parent directory only when that directory has a parent of its own. For example,
    // base path /work/app gives /work, but /app gives an empty string because its parent is the
    // filesystem root.
    return projectRoot.parent?.takeIf { it.parent != null }?.toString().orEmpty()
  }

  fun effectiveProjectsRootDirectory(project: Project?): String =
      state.projectsRootDirectory.ifBlank { defaultProjectsRootDirectory(project) }

  /**
   * Falls back to the preset defaults when nothing survives normalization, so an empty or
   * all-blank list never yields zero actions.
   */
  fun effectiveActions(): List<ConfiguredActionState> =
      normalizeActions(state.actions).ifEmpty { ActionPresetCatalog.defaults() }

  fun updateFrom(newState: BrilaVioSettingsState) {
    val previous = state
    updateState {
      newState.copy(
          registryParallelRequests =
              RegistryRequestPolicy.normalize(newState.registryParallelRequests),
          actions = normalizeActions(newState.actions),
      )
    }
    // previous is captured before updateState, so these checks compare old values with the stored
    // ones, and the topics fire only after the state has been replaced.
    if (
        previous.versionDisplayMode != state.versionDisplayMode ||
            previous.versionPostfixRegex != state.versionPostfixRegex
    ) {
      ApplicationManager.getApplication()
          ?.messageBus
          ?.syncPublisher(VERSION_PRESENTATION_CHANGED)
          ?.run()
    }
    if (previous.excludedDirectories != state.excludedDirectories) {
      ApplicationManager.getApplication()?.messageBus?.syncPublisher(EXCLUSIONS_CHANGED)?.run()
    }
  }

  private fun normalizeActions(actions: List<ConfiguredActionState>): List<ConfiguredActionState> =
      actions
          .map(ActionPresetCatalog::normalize)
          .filter { it.name.isNotBlank() || it.command.isNotBlank() || ActionPresetCatalog.isBuiltIn(it) }

  companion object {
    val VERSION_PRESENTATION_CHANGED: Topic<Runnable> =
        Topic.create("Dependency Radar version presentation", Runnable::class.java)
    val EXCLUSIONS_CHANGED: Topic<Runnable> =
        Topic.create("Dependency Radar exclusions", Runnable::class.java)
    const val SET_TARGET_VERSION_ACTION_ID = "setTargetVersion"

    fun getInstance(): BrilaVioSettingsService = service()
  }
}
