/*
 * Builds a publication plan from the target project and the selected dependency matches, then
 * orders its packages for publishing. build keeps only valid chains into the target and records
 * each package once by normalized path. It also notes truncated sources and the target version
 * those chains referenced. Plan.orderedPackages sorts the packages of the enabled chains so each
 * dependency precedes its consumers.
 */
package io.brilavio.services.actions

import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.DependencyChainOrigin
import io.brilavio.model.DependencyMatch
import io.brilavio.model.GitState
import java.nio.file.Path

object RecursivePublicationPlanner {
    data class Package(
        val path: Path,
        val name: String,
        val currentVersion: String,
        val branch: String,
        val dirty: Boolean,
        val isTarget: Boolean = false
    )

    /**
     * Paths run from a consumer down to the target, each element depending on the next.
     */
    data class Chain(val paths: List<Path>)

    data class Plan(
        val packages: List<Package>,
        val chains: List<Chain>,
        val omittedChains: Int,
        val incomplete: Boolean,
        val oldTargetReference: String?,
        val truncatedSourcePaths: Set<Path> = emptySet()
    ) {
        /**
         * True when an enabled chain passes through a selected project whose impact paths were
         * truncated.
         */
        fun hasIncompleteActivePaths(enabledChains: Collection<Chain>): Boolean =
            enabledChains.any { chain -> chain.paths.any { it in truncatedSourcePaths } }

        // Topological order: every package comes after the packages it depends on.
        fun orderedPackages(enabledChains: Collection<Chain>): List<Package> {
            val active = mutableSetOf<Path>()
            enabledChains.forEach { active.addAll(it.paths) }
            val byPath = packages.associateBy { it.path }
            val consumers = mutableMapOf<Path, MutableSet<Path>>()
            val dependencies = mutableMapOf<Path, MutableSet<Path>>()
            enabledChains.forEach { chain ->
                chain.paths.zipWithNext().forEach { (consumer, dependency) ->
                    consumers.getOrPut(dependency) { mutableSetOf() }.add(consumer)
                    dependencies.getOrPut(consumer) { mutableSetOf() }.add(dependency)
                }
            }
            // Kahn's algorithm starts from paths with no dependency, which is the target because
            // every chain ends there. Each removal frees the consumers whose last pending
            // dependency it was. For chains [A,B,T] and [C,T] the order is T, B, C, A.
            val ready = ArrayDeque(active.filter { dependencies[it].isNullOrEmpty() })
            val ordered = mutableListOf<Package>()
            while (ready.isNotEmpty()) {
                val path = ready.removeFirst()
                byPath[path]?.let(ordered::add)
                consumers[path].orEmpty().forEach { consumer ->
                    val remaining = dependencies.getValue(consumer)
                    remaining.remove(path)
                    if (remaining.isEmpty()) ready.addLast(consumer)
                }
            }
            // A path whose dependencies never all clear is never emitted, so the count falls
            // short.
            require(ordered.size == active.size) { "Selected dependency paths contain a cycle." }
            return ordered
        }
    }

    fun build(
        target: CurrentProjectInfo,
        selected: List<DependencyMatch>,
        targetGit: GitState? = null
    ): Plan {
        val targetPath = normalize(target.root)
        val selectedByPath = selected.associateBy { normalize(it.projectPath) }
        val packages = linkedMapOf<Path, Package>()
        packages[targetPath] = Package(
            targetPath, target.name, target.version,
            targetGit?.branch.orEmpty(), targetGit?.isDirty == true, isTarget = true
        )
        val chains = linkedSetOf<Chain>()
        var omitted = 0
        var incomplete = false
        val truncatedSourcePaths = linkedSetOf<Path>()
        val oldReferences = linkedSetOf<String>()
        selected.forEach { match ->
            if (match.impact.pathsTruncated) {
                incomplete = true
                truncatedSourcePaths.add(normalize(match.projectPath))
            }
            match.impact.chains.forEach { impactChain ->
                val chainPaths = impactChain.nodes.mapNotNull { node -> node.projectPath?.let { normalize(it) } }
                // A chain is kept only if it is declared in a manifest and not inferred. Every
                // node must resolve to a project path, with at least two nodes, ending at the
                // target, and every earlier node must be a selected match. Anything else is
                // counted as omitted rather than failing the build.
                val valid = impactChain.origin == DependencyChainOrigin.MANIFEST &&
                    !impactChain.isInferred && chainPaths.size == impactChain.nodes.size &&
                    chainPaths.size >= 2 && chainPaths.last() == targetPath &&
                    chainPaths.dropLast(1).all { it in selectedByPath }
                if (!valid) {
                    omitted += 1
                    return@forEach
                }
                chains += Chain(chainPaths)
                // Prefers the template's reference form of the target version this chain saw, else
                // the raw version.
                oldReferences += PublicationVersionTemplate.referenceVersion(impactChain.nodes.last().version)
                    ?: impactChain.nodes.last().version
                impactChain.nodes.dropLast(1).forEachIndexed { index, node ->
                    val path = chainPaths[index]
                    val selectedMatch = selectedByPath.getValue(path)
                    // A path reached by several chains is overwritten each time, so the last
                    // chain's name and version win.
                    packages[path] = Package(
                        path, node.packageName, node.version,
                        selectedMatch.branch, selectedMatch.isDirty
                    )
                }
            }
        }
        // The target stays in the plan even when no chain is valid.
        val reachable = linkedSetOf(targetPath).also { nodes -> chains.forEach { nodes += it.paths } }
        return Plan(
            packages.values.filter { it.path in reachable }, chains.toList(), omitted,
            incomplete, oldReferences.singleOrNull(), truncatedSourcePaths
        )
    }

    /**
     * Makes the same project compare equal whatever path form a match or node reported.
     */
    private fun normalize(path: Path): Path = path.toAbsolutePath().normalize()
}
