/*
 * Budgets for one graph search: chains kept, cycles kept, chain depth and traversal steps. The
 * defaults come from GraphLimitPolicy.
 */
package io.brilavio.services.scanning

import io.brilavio.configuration.GraphLimitPolicy

data class GraphLimits(
    val maxPaths: Int = GraphLimitPolicy.DEFAULT_PATHS,
    val maxCycles: Int = GraphLimitPolicy.DEFAULT_CYCLES,
    val maxDepth: Int = GraphLimitPolicy.DEFAULT_DEPTH,
    val maxTraversalSteps: Int = GraphLimitPolicy.DEFAULT_TRAVERSAL_STEPS,
)
