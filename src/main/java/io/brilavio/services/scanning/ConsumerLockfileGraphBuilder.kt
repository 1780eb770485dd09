/*
 * Builds a consumer dependency graph by walking breadth-first from the lockfile roots the project
 * declares, bounded by depth and step limits. Roots follow declaration order, and every map and
 * set is insertion-ordered, so the result comes out in a stable order. The walk records each
 * package's depth, its admitted children and whether it is reached through an inferred link. Child
 * links are then inverted into parent sets, and the graph notes which limits cut it short.
 */
package io.brilavio.services.scanning

import io.brilavio.model.ConsumerDependencyGraph
import io.brilavio.model.ConsumerGraphNode
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.GraphTruncationReason
import kotlin.collections.ArrayDeque

/** Deterministically limits a parsed lockfile graph to direct consumer reachability. */
internal object ConsumerLockfileGraphBuilder {
    fun build(
        snapshot: LockfileGraphSnapshot,
        current: CurrentProjectInfo,
        declarations: List<DeclaredDependency>,
        limits: GraphLimits,
    ): ConsumerDependencyGraph {
        val graph = snapshot.graph
        val declaredNames = declarations.map { it.name }
        // Roots keep declaration order: with declarations [b, a], a root for b comes before one
        // for a, even if the lockfile lists a first.
        val roots = graph.rootDependencies
            .filter { it.dependencyName in declaredNames }
            .sortedBy { declaredNames.indexOf(it.dependencyName) }
        // Targets missing from the package table are dropped, and the linked set keeps first-seen
        // order without duplicates.
        val rootIds = roots.flatMap { it.targetIds }.filter(graph.packages::containsKey).toCollection(LinkedHashSet())
        val queue = ArrayDeque<Pair<String, Int>>()
        val depths = linkedMapOf<String, Int>()
        val children = linkedMapOf<String, MutableSet<String>>()
        // Seeds the inferred marks from roots flagged as inferred, and these marks spread to
        // children during the walk.
        val inferred = roots.filter { it.inferred }.flatMap { it.targetIds }.toHashSet()
        val truncations = linkedSetOf<GraphTruncationReason>()
        var traversalSteps = 0
        // Returns true for unknown or already-seen packages so the caller keeps going. It returns
        // false only once the number of admitted packages reaches maxTraversalSteps, which ends
        // the current package's child loop.
        fun enqueue(packageId: String, depth: Int): Boolean {
            if (packageId !in graph.packages || packageId in depths) return true
            if (depths.size >= limits.maxTraversalSteps) {
                truncations += GraphTruncationReason.STEPS
                return false
            }
            depths[packageId] = depth
            queue.add(packageId to depth)
            return true
        }
        // Roots sit at depth 1, so with maxDepth 2 the roots are expanded but their children are
        // not.
        rootIds.forEach { enqueue(it, 1) }
        while (queue.isNotEmpty()) {
            val (packageId, depth) = queue.removeFirst()
            val packageRecord = graph.packages.getValue(packageId)
            val packageChildren = children.getOrPut(packageId) { linkedSetOf() }
            // A package at the depth limit stays in the graph without children, and a leaf at that
            // depth doesn't count as truncation.
            if (depth >= limits.maxDepth && packageRecord.dependencies.isNotEmpty()) {
                truncations += GraphTruncationReason.DEPTH
                continue
            }
            for (dependency in packageRecord.dependencies) {
                for (childId in dependency.targetIds) {
                    // Every examined edge counts as a step, whether or not the child is new.
                    traversalSteps++
                    if (traversalSteps > limits.maxTraversalSteps) {
                        truncations += GraphTruncationReason.STEPS
                        break
                    }
                    if (!enqueue(childId, depth + 1)) break
                    // Only admitted children become links, so edges to packages missing from the
                    // table are left out.
                    if (childId in depths) {
                        packageChildren += childId
                        // A child is marked inferred if it is reached through an inferred edge or
                        // from an inferred parent.
                        if (dependency.inferred || packageId in inferred) inferred += childId
                    }
                }
                if (traversalSteps > limits.maxTraversalSteps) break
            }
            if (traversalSteps > limits.maxTraversalSteps) break
        }
        val parentsById = linkedMapOf<String, MutableSet<String>>()
        for ((parentId, childIds) in children) {
            for (childId in childIds) parentsById.getOrPut(childId) { linkedSetOf() } += parentId
        }
        // Every admitted package gets a node, including ones queued but never expanded once steps
        // ran out; those have no children.
        val nodes = depths.keys.associateWith { packageId ->
            val packageRecord = graph.packages.getValue(packageId)
            ConsumerGraphNode(packageId, packageRecord.name, packageRecord.version, children[packageId]?.toSet().orEmpty(), parentsById[packageId]?.toSet().orEmpty(), packageId in inferred)
        }
        // Roots that were never admitted are dropped from the reported root set.
        return ConsumerDependencyGraph(current.name, current.version, snapshot.path, nodes, rootIds.intersect(nodes.keys), truncations, limits.maxPaths, limits.maxDepth, limits.maxTraversalSteps)
    }
}
