/*
 * Decides what a dependency scan should return for the current npm project, then runs it. scan
 * reads the current project and rejects private projects outside consumer mode. It then merges the
 * settings with the effective root directory and discovers candidate projects. From there it
 * either asks for confirmation of a large workspace or passes the candidates to the consumer
 * scanner or to NpmDependencyScannerService. Every early exit comes back as an Outcome variant,
 * and refreshProject repeats discovery but narrows the npm scan to one path.
 */
package io.brilavio.services.scanning

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.DependencyMatch
import io.brilavio.model.Publishability
import io.brilavio.services.BrilaVioSettingsService
import io.brilavio.services.BrilaVioSettingsState
import io.brilavio.services.NpmDependencyScannerService
import java.nio.file.Path

/**
 * Scan orchestrator. It handles the npm private/public policy, consumer mode and the
 * large-workspace confirmation in one place.
 * It only orchestrates the scan and does not change the UI.
 */
class DependencyScanController(
    private val project: Project,
    private val scanner: NpmDependencyScannerService,
    private val settings: BrilaVioSettingsService,
    private val readCurrentProject: () -> CurrentProjectInfo? = scanner::readCurrentProjectInfo,
) {
    /**
     * Each variant is one possible result of scan; only Success carries matches.
     */
    sealed interface Outcome {
        data object MissingProject : Outcome

        data class UsedByNotApplicable(
            /** Outside consumer mode, a private project does not apply to the used-by scan. */
            val project: CurrentProjectInfo,
        ) : Outcome

        data class ConfigurationRequired(
            /** Outside consumer mode, no scan is possible while the projects root is not configured. */
            val project: CurrentProjectInfo,
        ) : Outcome

        data class ConfirmationRequired(
            /**
             * When the candidate count is over the threshold and this root is not yet confirmed, the
             * scan waits for an explicit confirmation.
             */
            val project: CurrentProjectInfo,
            val projectCount: Int,
            val scanRoot: String,
        ) : Outcome

        /**
         * pendingLocalScan is non-null only in consumer mode, because outside it a pending
         * confirmation returns ConfirmationRequired instead.
         */
        data class Success(
            val project: CurrentProjectInfo,
            val matches: List<DependencyMatch>,
            val pendingLocalScan: PendingLocalScan? = null,
        ) : Outcome
    }

    /** A local scan scope whose candidate count is over the threshold and that is not yet confirmed. */
    data class PendingLocalScan(
        val projectCount: Int,
        val root: String,
    )

    /**
     * Runs one full scan. It first reads the current project and the settings, checks for private
     * or missing configuration, then discovers the candidate projects. When confirmedScanRoot equals
     * the root in the settings, no large-workspace confirmation is asked for again.
     */
    suspend fun scan(confirmedScanRoot: String?, consumerMode: Boolean = false): Outcome {
        /**
         * When the reader returns null, nothing else runs.
         */
        val currentProject = readCurrentProject() ?: return Outcome.MissingProject

        /**
         * Consumer mode skips this check, so a private project can still be scanned for what it
         * consumes.
         */
        if (!consumerMode && currentProject.publishability == Publishability.PRIVATE) {
            return Outcome.UsedByNotApplicable(currentProject)
        }

        val settings = effectiveSettings()

        /**
         * A blank root only blocks the non-consumer path; consumer mode continues with no
         * candidates.
         */
        if (settings.projectsRootDirectory.isBlank() && !consumerMode) {
            return Outcome.ConfigurationRequired(currentProject)
        }

        // Consumer mode allows an unconfigured root; there are no candidates then
        val candidates = if (settings.projectsRootDirectory.isBlank()) {
            emptyList()
        } else {
            scanner.discoverProjects(
                settings.projectsRootDirectory,
                settings.projectDiscoveryDepth,
                settings.excludedDirectories,
            )
        }
        /**
         * All four conditions must hold. For example, 11 candidates with no skip setting, a
         * confirmedScanRoot that differs from the configured root and no stored approval give a
         * pending scan. Passing the configured root as confirmedScanRoot clears it. With a blank
         * root the candidate list is empty, so this is null.
         */
        val pendingLocalScan = if (
            candidates.size > LARGE_SCAN_PROJECT_THRESHOLD &&
            !settings.skipLargeScanConfirmation &&
            confirmedScanRoot != settings.projectsRootDirectory &&
            !project.service<LocalScanApprovalState>().isConfirmed(settings.projectsRootDirectory)
        ) {
            PendingLocalScan(candidates.size, settings.projectsRootDirectory)
        } else {
            null
        }

        /**
         * Outside consumer mode a pending large scan stops here without scanning.
         */
        if (pendingLocalScan != null && !consumerMode) {
            return Outcome.ConfirmationRequired(currentProject, candidates.size, settings.projectsRootDirectory)
        }

        /**
         * A pending scan does not block consumer mode, but scanLocalProjects is false while it
         * stays unconfirmed, and the pending scope is returned with the matches.
         */
        if (consumerMode) {
            return Outcome.Success(
                project = currentProject,
                matches = ConsumerDependencyScanner().scan(
                    current = currentProject,
                    candidates = candidates,
                    includeUntracked = settings.includeUntrackedFilesInDirty,
                    scanLocalProjects = pendingLocalScan == null,
                    graphLimits = settings.graphLimits(),
                ),
                pendingLocalScan = pendingLocalScan,
            )
        }

        /**
         * pendingLocalScan is always null here, since a non-null value outside consumer mode
         * returned earlier.
         */
        return Outcome.Success(
            project = currentProject,
            matches = scanner.scanDependencies(
                current = currentProject,
                settings = settings,
                candidateProjects = candidates,
            ),
            pendingLocalScan = pendingLocalScan,
        )
    }

    /** Rescans the dependency match of a single project path only. */
    suspend fun refreshProject(
        info: CurrentProjectInfo?,
        projectPath: Path,
    ): DependencyMatch? {
        // An explicitly passed info wins; readCurrentProject is called only when it is null.
        val currentProject = info ?: readCurrentProject() ?: return null
        // Unlike scan there is no consumer mode, so private projects and a blank root give null
        // instead of an Outcome.
        if (currentProject.publishability == Publishability.PRIVATE) return null
        val settings = effectiveSettings()
        if (settings.projectsRootDirectory.isBlank()) return null
        // Discovery runs again on every refresh and skips the large-workspace confirmation.
        val candidates = scanner.discoverProjects(
            rootDirectory = settings.projectsRootDirectory,
            maxProjectDepth = settings.projectDiscoveryDepth,
            excludedDirectories = settings.excludedDirectories,
        )
        // resultProjectRoots limits the scan to the given path; singleOrNull gives null for zero
        // or several matches.
        return scanner.scanDependencies(
            current = currentProject,
            settings = settings,
            candidateProjects = candidates,
            resultProjectRoots = setOf(projectPath),
        ).singleOrNull()
    }

    /**
     * The snapshot's root is replaced by the project-specific effective root, so checks and
     * discovery use the same value.
     */
    private fun effectiveSettings(): BrilaVioSettingsState {
        val rawSettings = settings.snapshot()
        return rawSettings.copy(projectsRootDirectory = settings.effectiveProjectsRootDirectory(project))
    }

    companion object {
        /**
         * Confirmation is needed only above this count, so exactly 10 candidates scan without it.
         */
        const val LARGE_SCAN_PROJECT_THRESHOLD = 10
    }
}
