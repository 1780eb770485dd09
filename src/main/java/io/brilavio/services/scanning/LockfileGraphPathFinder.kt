/*
 * Finds dependency chains in a lockfile graph from a source project down to packages named like
 * the target project, plus the cycles met on the way. It first walks edges backwards from the
 * target packages to collect the ids that can reach them. It then runs a depth-first search from
 * the root edges that enters only those ids. The recursion shares counters and result collections,
 * and it records in the truncation set why any branch stopped early.
 */
package io.brilavio.services.scanning

import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.DependencyChain
import io.brilavio.model.DependencyCycle
import io.brilavio.model.DependencyPathNode
import io.brilavio.model.GraphTruncationReason

import kotlin.collections.ArrayDeque

object LockfileGraphPathFinder {
    fun find(
        graph: LockfileGraph,
        source: ManifestSnapshot,
        target: CurrentProjectInfo,
        limits: GraphLimits,
    ): LockfilePathSearchResult {
        val chains = mutableListOf<DependencyChain>()
        val cycles = linkedMapOf<String, DependencyCycle>()
        val truncation = linkedSetOf<GraphTruncationReason>()
        var steps = 0
        // Pruning set of ids from which a target package can be reached, so the search never
        // descends into dead branches.
        val reachableTargetAncestors = packageIdsLeadingToTarget(graph, target.name)
        val sourceNode = DependencyPathNode(
            packageName = source.packageName,
            version = source.packageVersion,
            projectPath = source.projectRoot,
            branch = source.gitState.branch,
            dependencyKind = null,
        )

        fun visit(
            edge: LockfileEdge,
            nodes: List<DependencyPathNode>,
            visitedIds: List<String>,
            inferredPath: Boolean,
        ) {
            // Each reachable id costs one step, and limits are checked before any work. The bare
            // returns leave this whole visit call, skipping the edge's remaining ids, while other
            // branches keep going.
            edge.targetIds.filter(reachableTargetAncestors::contains).forEach { id ->
                steps++
                if (steps > limits.maxTraversalSteps) {
                    truncation += GraphTruncationReason.STEPS
                    return
                }
                if (chains.size >= limits.maxPaths) {
                    truncation += GraphTruncationReason.PATHS
                    return
                }
                // nodes already holds the source, so with maxDepth 3 a chain has at most three
                // nodes counting the source.
                if (nodes.size >= limits.maxDepth) {
                    truncation += GraphTruncationReason.DEPTH
                    return
                }

                val child = graph.packages[id] ?: return@forEach
                val childNode = DependencyPathNode(
                    packageName = child.name,
                    version = child.version,
                    projectPath = target.root.takeIf { child.name == target.name },
                    branch = null,
                    dependencyKind = edge.kind,
                )
                // A chain is marked inferred if an earlier edge was, this edge is, or this edge
                // resolves to more than one reachable id.
                val chainInferred = inferredPath || edge.inferred || edge.targetIds.count { it in reachableTargetAncestors } > 1
                // Reaching a target package ends the branch, so nothing past it is searched.
                if (child.name == target.name) {
                    chains += DependencyChain(
                        nodes = nodes + childNode,
                        isInferred = chainInferred,
                        origin = graph.origin,
                    )
                    return@forEach
                }
                // visitedIds leaves out the source, so index i matches nodes[i + 1]. For example,
                // with visitedIds [a, b] and nodes [src, A, B], revisiting a gives the cycle [A,
                // B, A].
                val cycleStart = visitedIds.indexOf(id)
                if (cycleStart >= 0) {
                    if (cycles.size < limits.maxCycles) {
                        val cycle = nodes.drop(cycleStart + 1).map { it.packageName } + child.name
                        // Keyed by names joined with NUL, so the same name sequence found by
                        // different routes is stored once.
                        cycles.putIfAbsent(cycle.joinToString("\u0000"), DependencyCycle(cycle))
                    } else {
                        truncation += GraphTruncationReason.CYCLES
                    }
                    return@forEach
                }

                // Each recursive call gets new path lists, so sibling branches never see each
                // other's nodes.
                child.dependencies.forEach { next ->
                    visit(next, nodes + childNode, visitedIds + id, chainInferred)
                }
            }
        }

        // Every root edge starts from the source node with no visited ids.
        graph.rootDependencies.forEach { edge ->
            visit(edge, listOf(sourceNode), emptyList(), false)
        }

        return LockfilePathSearchResult(chains, cycles.values.toList(), truncation, steps)
    }

    /**
     * Reverse breadth-first search that starts at every package whose name equals the target and
     * adds dependents until no new id appears. The target ids themselves are included.
     */
    private fun packageIdsLeadingToTarget(graph: LockfileGraph, targetName: String): Set<String> {
        // Maps each package id to the ids of the packages that depend on it.
        val reverse = mutableMapOf<String, MutableSet<String>>()
        graph.packages.forEach { (packageId, pkg) ->
            pkg.dependencies.flatMap(LockfileEdge::targetIds).forEach { target ->
                reverse.getOrPut(target, ::linkedSetOf) += packageId
            }
        }

        val queue = ArrayDeque<String>()
        val reachable = linkedSetOf<String>()
        graph.packages.values.filter { it.name == targetName }.forEach { pkg ->
            reachable += pkg.id
            queue += pkg.id
        }
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // add returns false for ids already seen, so each parent is queued once even when the
            // graph has cycles.
            reverse[current].orEmpty().forEach { parent ->
                if (reachable.add(parent)) queue += parent
            }
        }
        return reachable
    }
}
