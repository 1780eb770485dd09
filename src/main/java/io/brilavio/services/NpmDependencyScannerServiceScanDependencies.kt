/*
 * Reports how each candidate project on disk depends on the current package. It reads a manifest
 * snapshot for every candidate and for the current project, builds one local dependency graph over
 * all of them, and then, per candidate, picks a graph result, classifies the match and attaches
 * git state and impact data. Git state is cached by worktree root in a map shared by every
 * snapshot read during one scan. Results come back ordered by match type.
 */
package io.brilavio.services

import io.brilavio.BrilaVioBundle
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.DependencyImpact
import io.brilavio.model.DependencyMatch
import io.brilavio.model.GitState
import io.brilavio.model.MatchType
import io.brilavio.model.VersionDelta
import io.brilavio.services.NpmDependencyScannerService.DetectionResult
import io.brilavio.services.scanning.LocalDependencyGraph
import io.brilavio.services.scanning.VersionDeltaCalculator
import io.brilavio.services.scanning.graphLimits

import java.nio.file.Path

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * When resultProjectRoots is null every candidate is reported; otherwise only candidates whose
 * normalized root is in that set get a match, though all snapshots still feed the graph.
 */
internal suspend fun NpmDependencyScannerService.scanDependencyMatches(
    current: CurrentProjectInfo,
    candidateProjects: List<Path>,
    settings: BrilaVioSettingsState,
    resultProjectRoots: Set<Path>?,
): List<DependencyMatch> {
    val matches = mutableListOf<DependencyMatch>()
    // Filled lazily by gitStateFor, keyed by worktree root, so projects in the same worktree share
    // one git read.
    val gitStates = mutableMapOf<Path, GitState>()
    val currentRootKey = current.root.toAbsolutePath().normalize()
    // Comparing normalized absolute paths keeps the current project from matching itself;
    // candidates whose snapshot read yields null are dropped.
    val candidateSnapshots = candidateProjects
        .asSequence()
        .filter { it.toAbsolutePath().normalize() != currentRootKey }
        .mapNotNull { projectRoot -> readManifestSnapshot(projectRoot) { gitStateFor(settings, gitStates, projectRoot) } }
        .toList()
    val currentSnapshot = readManifestSnapshot(current.root) { gitStateFor(settings, gitStates, current.root) }
    // The current snapshot is included so graph paths can reach it; distinctBy keeps the first
    // snapshot for each normalized root.
    val allSnapshots = (candidateSnapshots + listOfNotNull(currentSnapshot)).distinctBy { it.projectRoot.toAbsolutePath().normalize() }
    val graphLimits = settings.graphLimits()
    val graph = LocalDependencyGraph(allSnapshots, current, graphLimits)
    val resultRootKeys = resultProjectRoots?.mapTo(HashSet()) { it.toAbsolutePath().normalize() }

    candidateSnapshots.forEach { snapshot ->
        currentCoroutineContext().ensureActive()
        if (resultRootKeys != null && snapshot.projectRoot.toAbsolutePath().normalize() !in resultRootKeys) return@forEach
        val manifestGraph = graph.pathsFrom(snapshot)
        val linked = linkedDependencyDetector.detect(snapshot, current)
        // For a linked dependency the linked-graph result is used; with no manifest chains the
        // lockfile analyzer is tried.
        val dependencyGraph = when {
            linked != null -> linkedGraphResult(snapshot, current, manifestGraph)
            manifestGraph.chains.isEmpty() ->
                lockfileDependencyAnalyzer.pathsFrom(snapshot, current, graphLimits)
            else -> manifestGraph
        }
        // Collects the version on each chain's last node, so chains ending at 1.2.0, 1.2.0 and
        // 1.3.0 yield two distinct versions.
        val terminalVersions = dependencyGraph.chains.mapNotNull { it.nodes.lastOrNull()?.version }.distinct()
        val directDependency = snapshot.dependencies.any { it.name == current.name }
        val detection = when {
            linked != null -> DetectionResult(
                projectName = snapshot.packageName,
                dependencyVersion = current.version,
                matchType = MatchType.LINKED,
                versionDelta = VersionDelta.UP_TO_DATE,
                linkedDependency = linked,
            )
            // No graph path found: fall back to direct detection, reporting "not found" when that fails too
            dependencyGraph.chains.isEmpty() -> detectDependency(snapshot.projectRoot, current, settings)
                ?: DetectionResult(
                    projectName = snapshot.packageName,
                    dependencyVersion = BrilaVioBundle.message("dependency.target.not.found"),
                    matchType = MatchType.NOT_FOUND,
                    versionDelta = VersionDelta.UNKNOWN,
                )
            else -> DetectionResult(
                projectName = snapshot.packageName,
                dependencyVersion = when (terminalVersions.size) {
                    // Reached when chains exist but none ends in a node with a version.
                    0 -> "unknown"
                    1 -> terminalVersions.single()
                    else -> BrilaVioBundle.message("version.multiple", terminalVersions.size)
                },
                matchType = when {
                    // Any chain whose origin has a file name makes the match lockfile only, even
                    // when the package is also a direct dependency.
                    dependencyGraph.chains.any { it.origin.fileName != null } -> MatchType.LOCKFILE_ONLY
                    directDependency -> MatchType.DIRECT
                    else -> MatchType.TRANSITIVE
                },
                versionDelta = terminalVersions.singleOrNull()
                    ?.let { VersionDeltaCalculator.calculate(it, current.version) }
                    ?: VersionDelta.UNKNOWN,
            )
        }
        matches += DependencyMatch(
            projectName = detection.projectName,
            projectPath = snapshot.projectRoot,
            dependencyVersion = detection.dependencyVersion,
            currentVersion = current.version,
            branch = snapshot.gitState.branch,
            isDirty = snapshot.gitState.isDirty,
            isLinkedWorktree = snapshot.gitState.isLinkedWorktree,
            worktreeRoot = snapshot.gitState.worktreeRoot,
            matchType = detection.matchType,
            versionDelta = detection.versionDelta,
            impact = DependencyImpact(
                chains = dependencyGraph.chains,
                cycles = dependencyGraph.cycles,
                truncationReasons = dependencyGraph.truncationReasons,
            ),
            linkedDependency = detection.linkedDependency,
        )
    }

    // Orders by MatchType declaration order; sortedBy is stable, so candidates of the same type
    // keep their scan order.
    return matches.sortedBy { it.matchType.ordinal }
}

/**
 * Falls back to the project root when no worktree root is found, and reads git state only on the
 * first request for that root.
 */
private fun gitStateFor(
    settings: BrilaVioSettingsState,
    gitStates: MutableMap<Path, GitState>,
    projectRoot: Path,
): GitState {
    val gitRoot = GitWorkspaceService.findWorktreeRoot(projectRoot) ?: projectRoot
    return gitStates.getOrPut(gitRoot) {
        GitWorkspaceService.readState(gitRoot, settings.includeUntrackedFilesInDirty)
    }
}
