/*
 * Decides, per project, whether an auto-install may run now, based on git state and unsaved files.
 * A git snapshot supplies the baseline branch identity and repository root. Repository events are
 * filtered against that baseline, and prepare moves the baseline forward and returns Ready, Skip
 * or Deferred. Every method is synchronized, so calls on one instance are serialized.
 */
package io.brilavio.ui.state

import io.brilavio.model.CurrentProjectInfo
import io.brilavio.services.actions.InstallWorkspaceScope
import io.brilavio.services.git.GitInstallSnapshot
import java.nio.file.Path

internal class BranchInstallPolicy(
    private val enabledOnSwitch: () -> Boolean,
    private val unsaved: (Path) -> Boolean,
    private val read: (CurrentProjectInfo) -> GitInstallSnapshot? = GitInstallSnapshot::read,
) {
    private var current: CurrentProjectInfo? = null
    private var identity: String? = null
    private var repository: Path? = null
    /**
     * pendingBranch survives Skip and Deferred results and is cleared only by configure or by a
     * prepare that returns Ready.
     */
    private var pendingBranch = false
    private var operationPending = false

    @Synchronized
    fun configure(project: CurrentProjectInfo?) {
        current = project
        val snapshot = project?.let { read(it) }
        identity = snapshot?.identity
        repository = snapshot?.root
        pendingBranch = false
        operationPending = false
    }

    @Synchronized
    fun needsEvent(repositoryRoot: Path, nextIdentity: String): Boolean {
        val project = current ?: return false
        if (!project.root.toAbsolutePath().normalize().startsWith(repositoryRoot.toAbsolutePath().normalize())) return false
        // Once a root is recorded, events from any other repository that contains the project,
        // such as an enclosing one, are ignored.
        if (repository?.toAbsolutePath()?.normalize()?.let { it != repositoryRoot.toAbsolutePath().normalize() } == true) return false
        return identity != nextIdentity || pendingBranch || operationPending
    }

    @Synchronized
    fun changedAfterBatch(project: CurrentProjectInfo): Boolean {
        val state = read(project) ?: return false
        return state.identity != identity || pendingBranch || operationPending
    }

    @Synchronized
    fun prepare(project: CurrentProjectInfo): AutoInstallPreparation {
        read(project)?.let { state ->
            repository = state.root
            // A null baseline means this is the first read, so it never counts as a branch switch.
            val branchChanged = identity != null && state.identity != identity
            if (branchChanged) pendingBranch = true
            identity = state.identity
            operationPending = state.operationRunning
            if (state.operationRunning) return AutoInstallPreparation.Deferred("auto.install.deferred.git")
            if (pendingBranch && !enabledOnSwitch()) return AutoInstallPreparation.Skip
            if (pendingBranch && state.dirtyDependencies) return AutoInstallPreparation.Deferred("auto.install.deferred.dirty")
        }
        // This check runs even when no git snapshot exists, so projects without git still defer
        // while files are unsaved.
        if (unsaved(InstallWorkspaceScope.root(project.root))) return AutoInstallPreparation.Deferred("auto.install.deferred.unsaved")
        pendingBranch = false
        return AutoInstallPreparation.Ready
    }
}
