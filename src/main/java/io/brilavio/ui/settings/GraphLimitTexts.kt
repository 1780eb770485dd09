/*
 * Holds the text entered for four graph limits, one field each.
 */
package io.brilavio.ui.settings

internal data class GraphLimitTexts(
    val maxPaths: String,
    val maxCycles: String,
    val maxDepth: String,
    val maxTraversalSteps: String,
)
