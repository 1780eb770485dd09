/*
 * Collects every upward route from the given lockfile node ids to the graph's root ids, capped by
 * the graph's path, step and depth limits. One shared Result is filled during the recursive walk
 * and flags cycles and any cut-short search.
 */
package io.brilavio.ui.paths

import io.brilavio.model.ConsumerDependencyGraph

internal object ConsumerDependencyRoutes {
    fun find(graph: ConsumerDependencyGraph, targets: Set<String>): Result {
        val routes = mutableListOf<List<String>>()
        val result = Result(routes)
        var steps = 0

        // Walks parent links upward from a target; every chain that reaches a root is stored root-first.
        fun visit(id: String, reverse: List<String>) {
            if (routes.size < graph.maxPaths) {
                steps++
                if (steps <= graph.maxTraversalSteps && reverse.size < graph.maxDepth) {
                    // Meeting an id already on the current chain marks a cycle and abandons only
                    // this branch.
                    if (id in reverse) {
                        result.cycle = true
                        return
                    }
                    val next = reverse + id
                    // A root still recurses into its parents; for example, target C under B under
                    // root A gives the chain [C, B, A], stored as [A, B, C].
                    if (id in graph.rootIds) routes += next.asReversed()
                    for (parent in graph.nodes[id]?.parents.orEmpty()) {
                        if (routes.size < graph.maxPaths && steps <= graph.maxTraversalSteps) visit(parent, next) else result.limited = true
                    }
                    return
                }
            }
            result.limited = true
        }

        targets.forEach { visit(it, emptyList()) }
        return result
    }

    data class Result(val paths: List<List<String>>, var cycle: Boolean = false, var limited: Boolean = false)
}
