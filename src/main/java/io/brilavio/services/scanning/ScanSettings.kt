/*
 * Builds GraphLimits from stored settings, clamping each value into its GraphLimitPolicy range so
 * an out-of-range value becomes the nearest bound.
 */
package io.brilavio.services.scanning

import io.brilavio.configuration.GraphLimitPolicy
import io.brilavio.services.BrilaVioSettingsState

internal fun BrilaVioSettingsState.graphLimits(): GraphLimits = GraphLimits(
    maxPaths = maxGraphPaths.coerceIn(GraphLimitPolicy.paths),
    maxCycles = maxGraphCycles.coerceIn(GraphLimitPolicy.cycles),
    maxDepth = maxGraphDepth.coerceIn(GraphLimitPolicy.depth),
    maxTraversalSteps = maxGraphTraversalSteps.coerceIn(GraphLimitPolicy.traversalSteps),
)
