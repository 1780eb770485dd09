/*
 * Builds dependency graphs from npm, pnpm and Yarn lockfiles found at or above a project root and
 * answers questions against them. pathsFrom tries each parser in turn and gets each graph through
 * a shared concurrent cache. It passes the graph, the manifest and the target to
 * LockfileGraphPathFinder with whatever path, cycle and step budget remains, then merges the
 * chains, cycles and truncation reasons it returns. consumerGraph skips the cache and returns the
 * first lockfile that parses, optionally for one package manager. resolvedDependencies reads
 * versions out of that graph.
 */
package io.brilavio.services.scanning

import com.fasterxml.jackson.databind.ObjectMapper
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.DependencyChain
import io.brilavio.model.DependencyCycle
import io.brilavio.model.GraphTruncationReason
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import java.util.concurrent.ConcurrentHashMap

internal class LockfileDependencyAnalyzer(mapper: ObjectMapper) {
    /**
     * The project root is part of the location because one pnpm lockfile in a parent directory can
     * be parsed for several projects, and parse takes the root.
     */
    private data class LockfileCacheLocation(
        val path: Path,
        val projectRoot: Path,
    )

    /**
     * An entry is reused only when modification time, size and the declared dependency list all
     * compare equal, so changing any of them forces a reparse.
     */
    private data class LockfileCacheKey(
        val modifiedAt: FileTime,
        val size: Long,
        val rootDependencies: List<DeclaredDependency>,
    )

    private data class CachedLockfileGraph(
        val key: LockfileCacheKey,
        val graph: LockfileGraph?,
    )

    /**
     * Order matters: pathsFrom visits lockfiles in this order, so earlier ones get first use of
     * the shared budgets.
     */
    private val parsers =
        listOf(
            PackageLockGraphParser(mapper),
            PnpmLockGraphParser(),
            YarnLockGraphParser(),
        )

    private val graphCache = ConcurrentHashMap<LockfileCacheLocation, CachedLockfileGraph>()

    fun pathsFrom(
        source: ManifestSnapshot,
        target: CurrentProjectInfo,
        limits: GraphLimits,
    ): GraphResult {
        val chains = mutableListOf<DependencyChain>()
        val cycles = linkedMapOf<String, DependencyCycle>()
        val truncationReasons = linkedSetOf<GraphTruncationReason>()
        /**
         * Shared across all lockfiles and reduced by each finder call's reported traversalSteps.
         */
        var remainingSteps = limits.maxTraversalSteps
        for (parser in parsers) {
            val lockfile = findLockfile(source.projectRoot, parser) ?: continue
            // The budget is checked only after another lockfile is found, so an exhausted budget
            // with no further lockfile records no reason; with maxPaths 10 and 10 chains already
            // collected, PATHS is recorded.
            if (chains.size >= limits.maxPaths || remainingSteps <= 0) {
                truncationReasons +=
                    if (chains.size >= limits.maxPaths) {
                        GraphTruncationReason.PATHS
                    } else {
                        GraphTruncationReason.STEPS
                    }
                break
            }
            // A lockfile whose attributes cannot be read is skipped instead of failing the whole
            // scan.
            val attributes = runCatching { Files.readAttributes(lockfile, BasicFileAttributes::class.java) }.getOrNull() ?: continue
            val cacheLocation =
                LockfileCacheLocation(
                    lockfile.toAbsolutePath().normalize(),
                    source.projectRoot.toAbsolutePath().normalize(),
                )
            val cacheKey =
                LockfileCacheKey(
                    modifiedAt = attributes.lastModifiedTime(),
                    size = attributes.size(),
                    rootDependencies = source.dependencies,
                )
            // A cached entry with a null graph records a failed parse and is reused as such.
            val cached = graphCache[cacheLocation]
            val graph =
                if (cached != null && cached.key == cacheKey) {
                    cached.graph
                } else {
                    runCatching { parser.parse(lockfile, source.dependencies, source.projectRoot) }.getOrNull().also { parsed ->
                        graphCache[
                            cacheLocation,
                        ] = CachedLockfileGraph(cacheKey, parsed)
                    }
                }
                    ?: continue
            // Budgets shrink by what earlier lockfiles used: with maxPaths 10 and 4 chains so far,
            // the finder may return 6; the check above keeps this at least 1.
            val result =
                LockfileGraphPathFinder.find(
                    graph,
                    source,
                    target,
                    limits.copy(
                        maxPaths = limits.maxPaths - chains.size,
                        maxCycles = (limits.maxCycles - cycles.size).coerceAtLeast(0),
                        maxTraversalSteps = remainingSteps,
                    ),
                )
            chains += result.chains
            // Cycles are deduplicated by their package sequence joined with a NUL separator, and
            // the first copy wins.
            result.cycles.forEach { cycle ->
                cycles.putIfAbsent(cycle.packages.joinToString("\u0000"), cycle)
            }
            remainingSteps -= result.traversalSteps
            truncationReasons += result.truncationReasons
        }
        /**
         * Cycles and truncation reasons are reported only when at least one chain was found.
         */
        return GraphResult(
            chains.distinct(),
            cycles.values.takeIf { chains.isNotEmpty() }?.toList().orEmpty(),
            truncationReasons.takeIf { chains.isNotEmpty() }.orEmpty(),
        )
    }

    /**
     * Maps each declared name to the versions reached through its non-inferred edges; a name with
     * only inferred edges gets an empty set, and an empty map is returned when no lockfile parses.
     */
    fun resolvedDependencies(
        projectRoot: Path,
        dependencies: List<DeclaredDependency>,
    ): Map<String, Set<String>> {
        val graph = consumerGraph(projectRoot, dependencies)?.graph ?: return emptyMap()
        return graph.rootDependencies
            .groupBy { it.dependencyName }
            .mapValues { (_, edges) ->
                edges
                    .filterNot { it.inferred }
                    .flatMap { edge ->
                        edge.targetIds.mapNotNull { graph.packages[it]?.version }
                    }
                    .toSet()
            }
    }

    fun consumerGraph(
        projectRoot: Path,
        dependencies: List<DeclaredDependency>,
        manager: String? = null,
    ): LockfileGraphSnapshot? {
        // "bun" yields no parsers, so null is returned; null or an unknown manager tries every
        // parser.
        val orderedParsers =
            when (manager?.lowercase()) {
                "npm" -> parsers.filter { it.fileName == "package-lock.json" }
                "pnpm" -> parsers.filter { it.fileName == "pnpm-lock.yaml" }
                "yarn" -> parsers.filter { it.fileName == "yarn.lock" }
                "bun" -> emptyList()
                else -> parsers
            }
        orderedParsers.forEach { parser ->
            var directory: Path? = projectRoot
            // The walk checks each directory for the lockfile before testing for .git, so a
            // repository root is searched and then ends the walk; a lockfile that fails to parse
            // ends this parser's search.
            while (directory != null) {
                val lockfile = directory.resolve(parser.fileName)
                if (Files.exists(lockfile)) {
                    val graph = runCatching { parser.parse(lockfile, dependencies, projectRoot) }.getOrNull() ?: break
                    return LockfileGraphSnapshot(lockfile, graph)
                }
                if (Files.exists(directory.resolve(".git"))) break
                directory = directory.parent
            }
        }
        return null
    }

    private fun findLockfile(
        projectRoot: Path,
        parser: LockfileGraphParser,
    ): Path? {
        val projectLockfile = projectRoot.resolve(parser.fileName)
        if (Files.exists(projectLockfile)) return projectLockfile
        // Only pnpm lockfiles are looked for above the project, and only when the project root is
        // not itself a repository root.
        if (parser.fileName == "pnpm-lock.yaml" && !Files.exists(projectRoot.resolve(".git"))) {
            var directory = projectRoot.parent
            while (directory != null) {
                directory.resolve(parser.fileName).takeIf(Files::exists)?.let { return it }
                // An ancestor containing .git is the last directory searched.
                if (Files.exists(directory.resolve(".git"))) return null
                directory = directory.parent
            }
        }
        return null
    }
}
