/*
 * Builds a dependency graph from manifest snapshots and lists the chains that lead from a source
 * package to the current target project, plus the dependency cycles that can reach that target. At
 * construction, snapshots are grouped by package name, and a reverse breadth-first pass works out
 * which names can reach the target; both stay fixed afterwards. pathsFrom walks depth-first under
 * step, path and depth limits, and only when a chain is found does it run findCyclesFrom, which
 * has its own step counter. Each hit limit is recorded as a truncation reason rather than raised
 * as an error.
 */
package io.brilavio.services.scanning

import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.DependencyChain
import io.brilavio.model.DependencyCycle
import io.brilavio.model.DependencyPathNode
import io.brilavio.model.GraphTruncationReason
import io.brilavio.services.DependencyVersionMatcher

class LocalDependencyGraph(
    private val snapshots: List<ManifestSnapshot>,
    private val target: CurrentProjectInfo,
    private val limits: GraphLimits,
) {
    /**
     * Several snapshots can share one package name, so each name maps to a list, and
     * resolveCandidates chooses among them.
     */
    private val byName: Map<String, List<ManifestSnapshot>> =
        snapshots.groupBy { it.packageName }
    /**
     * Computed once, after byName is set. Both walks use it to prune dependencies that can never
     * reach the target.
     */
    private val namesLeadingToTarget: Set<String> = calculateNamesLeadingToTarget()

    fun pathsFrom(source: ManifestSnapshot): GraphResult {
        val chains = mutableListOf<DependencyChain>()
        var traversalSteps = 0
        val truncationReasons = linkedSetOf<GraphTruncationReason>()

        fun visit(
            snapshot: ManifestSnapshot,
            nodes: List<DependencyPathNode>,
            visited: List<ManifestSnapshot>,
            inferred: Boolean,
        ) {
            // The counter is shared by every recursive call through the closure and counts calls,
            // including those that return at once, so the limit caps calls rather than edges.
            traversalSteps += 1
            if (traversalSteps > limits.maxTraversalSteps) {
                truncationReasons += GraphTruncationReason.STEPS
                return
            }
            if (chains.size >= limits.maxPaths) {
                truncationReasons += GraphTruncationReason.PATHS
                return
            }
            // nodes already holds the source. With maxDepth 3, a visit whose path is source→A→B
            // returns before it reads B's dependencies.
            if (nodes.size >= limits.maxDepth) {
                truncationReasons += GraphTruncationReason.DEPTH
                return
            }

            for (dependency in snapshot.dependencies) {
                // A dependency on the target ends the chain without descending into it. The final
                // node carries the declared version, the target root and no branch.
                if (dependency.name == target.name) {
                    if (isUnsupportedGraphReference(dependency.version)) continue
                    chains += DependencyChain(
                        nodes = nodes + DependencyPathNode(
                            packageName = target.name,
                            version = dependency.version,
                            projectPath = target.root,
                            branch = null,
                            dependencyKind = dependency.kind,
                        ),
                        isInferred = inferred || isInferredGraphReference(dependency.version),
                    )
                    continue
                }

                if (dependency.name !in namesLeadingToTarget) continue
                val candidates = resolveCandidates(dependency)
                for (candidate in candidates.snapshots) {
                    // visited belongs to one path only, so a project root can appear in sibling
                    // chains and is excluded only on the current path.
                    if (visited.any { it.projectRoot == candidate.projectRoot }) continue
                    visit(
                        snapshot = candidate,
                        nodes = nodes + DependencyPathNode(
                            packageName = candidate.packageName,
                            version = candidate.packageVersion,
                            projectPath = candidate.projectRoot,
                            branch = candidate.gitState.branch,
                            dependencyKind = dependency.kind,
                        ),
                        visited = visited + candidate,
                        inferred = inferred || candidates.isInferred,
                    )
                }
            }
        }

        visit(
            snapshot = source,
            nodes = listOf(
                DependencyPathNode(
                    packageName = source.packageName,
                    version = source.packageVersion,
                    projectPath = source.projectRoot,
                    branch = source.gitState.branch,
                    dependencyKind = null,
                ),
            ),
            visited = listOf(source),
            inferred = false,
        )
        // The cycle search runs only when the source actually reaches the target; otherwise the
        // result carries no cycles and no cycle truncation reasons.
        val cycleResult = if (chains.isNotEmpty()) {
            findCyclesFrom(source)
        } else {
            CycleResult(emptyList(), emptySet())
        }
        return GraphResult(
            chains = chains.distinct(),
            cycles = cycleResult.cycles,
            truncationReasons = truncationReasons + cycleResult.truncationReasons,
        )
    }

    private fun findCyclesFrom(source: ManifestSnapshot): CycleResult {
        val cycles = linkedMapOf<String, DependencyCycle>()
        var traversalSteps = 0
        val truncationReasons = linkedSetOf<GraphTruncationReason>()

        // Keep cycle discovery scoped to dependency cycles that can influence
        // this current target.
        fun visit(snapshot: ManifestSnapshot, visited: List<ManifestSnapshot>) {
            traversalSteps += 1
            if (traversalSteps > limits.maxTraversalSteps) {
                truncationReasons += GraphTruncationReason.STEPS
                return
            }
            if (cycles.size >= limits.maxCycles) {
                truncationReasons += GraphTruncationReason.CYCLES
                return
            }
            if (visited.size >= limits.maxDepth) {
                truncationReasons += GraphTruncationReason.DEPTH
                return
            }

            for (dependency in snapshot.dependencies) {
                if (
                    dependency.name == target.name &&
                    isUnsupportedGraphReference(dependency.version)
                ) {
                    continue
                }
                // Traverse only names that can reach target.
                if (dependency.name !in namesLeadingToTarget) continue

                // The target itself is matched by its project root rather than by version.
                val candidates = if (dependency.name == target.name) {
                    // Both sides are made absolute and normalized, so relative and absolute
                    // spellings of the same root compare equal.
                    byName[dependency.name].orEmpty().filter {
                        it.projectRoot.toAbsolutePath().normalize() ==
                            target.root.toAbsolutePath().normalize()
                    }
                } else {
                    resolveCandidates(dependency).snapshots
                }
                for (candidate in candidates) {
                    // Finds the candidate on the current path. With visited [S, A, B] and
                    // candidate A, cycleStart is 1 and the cycle is [A, B].
                    val cycleStart = visited.indexOfFirst {
                        it.projectRoot.toAbsolutePath().normalize() ==
                            candidate.projectRoot.toAbsolutePath().normalize()
                    }
                    if (cycleStart >= 0) {
                        val cycle = visited
                            .drop(cycleStart)
                            .map { it.packageName }
                        if (cycle.isNotEmpty()) {
                            // [B, A] and [A, B] rotate to the same form, giving key "A->B" and the
                            // closed path [A, B, A].
                            val rotation = canonicalCycle(cycle)
                            val path = rotation + rotation.first()
                            // Only the first cycle found for each key is kept, so the same loop
                            // reached from different entry points is not counted again toward
                            // maxCycles.
                            cycles.putIfAbsent(
                                rotation.joinToString("->"),
                                DependencyCycle(path),
                            )
                        }
                    } else {
                        // The walk recurses only when the candidate is new to this path, which
                        // guarantees termination on cyclic graphs.
                        visit(candidate, visited + candidate)
                    }
                }
            }
        }

        visit(source, listOf(source))
        return CycleResult(cycles.values.toList(), truncationReasons)
    }

    // Rotates the cycle to its smallest form so equal cycles share one key.
    private fun canonicalCycle(packages: List<String>): List<String> =
        packages.indices.map { start -> packages.drop(start) + packages.take(start) }
            .minBy { it.joinToString("\u0000") }

    /**
     * The matcher's result is read as three-way: true is a match, null is undecided, and any other
     * value is a mismatch. One true match is definite, and several are marked inferred. With no
     * true match, the undecided snapshots are used and marked inferred. When nothing is left, the
     * dependency is not followed.
     */
    private fun resolveCandidates(dependency: DeclaredDependency): CandidateResolution {
        val candidates = byName[dependency.name].orEmpty()
        val evaluated = candidates.map { snapshot ->
            snapshot to DependencyVersionMatcher.matches(dependency.version, snapshot.packageVersion)
        }
        val matches = evaluated.filter { it.second == true }.map { it.first }
        if (matches.isNotEmpty()) {
            return CandidateResolution(matches, isInferred = matches.size > 1)
        }

        val undecided = evaluated.filter { it.second == null }.map { it.first }
        return CandidateResolution(
            snapshots = undecided,
            isInferred = undecided.isNotEmpty(),
        )
    }

    private fun isUnsupportedGraphReference(reference: String): Boolean {
        // The workspace: prefix is stripped first, so "workspace:git:..." is rejected the same way
        // as "git:...".
        val value = reference.trim().removePrefix("workspace:")
        return value.startsWith("npm:") ||
            value.startsWith("git:") ||
            value.startsWith("git+") ||
            value.startsWith("http:") ||
            value.startsWith("https:")
    }

    private fun isInferredGraphReference(reference: String): Boolean {
        val value = reference.trim().removePrefix("workspace:")
        // These references name a local path instead of a version, so the link is trusted only as
        // inferred.
        return value.startsWith("file:") || value.startsWith("link:")
    }

    /**
     * Builds reverse edges from each dependency name to the packages that declare it, then
     * searches breadth-first from the target name.
     */
    private fun calculateNamesLeadingToTarget(): Set<String> {
        val reverse = linkedMapOf<String, MutableSet<String>>()
        for (snapshot in snapshots) {
            for (dependency in snapshot.dependencies) {
                // A package that reaches the target only through an npm:, git or http reference is
                // therefore not treated as leading to it.
                if (
                    dependency.name == target.name &&
                    isUnsupportedGraphReference(dependency.version)
                ) {
                    continue
                }
                reverse.getOrPut(dependency.name) { mutableSetOf() }.add(snapshot.packageName)
            }
        }

        // The target name is included, so findCyclesFrom may step into snapshots that carry it. If
        // C depends on B and B depends on the target, the result is {target, B, C}.
        val reachable = linkedSetOf(target.name)
        val queue = ArrayDeque<String>()
        queue += target.name
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            for (parent in reverse[current].orEmpty()) {
                // add returns false for names already seen, so each name is queued at most once
                // and the loop ends even on cyclic graphs.
                if (reachable.add(parent)) queue += parent
            }
        }
        return reachable
    }

    /**
     * Holds the candidates chosen for one declared dependency, together with whether that choice
     * was ambiguous or a fallback.
     */
    private data class CandidateResolution(
        val snapshots: List<ManifestSnapshot>,
        val isInferred: Boolean,
    )
}
