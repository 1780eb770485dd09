/*
 * Ordered list of path nodes with an inferred flag; origin defaults to MANIFEST.
 */
package io.brilavio.model

data class DependencyChain(
    val nodes: List<DependencyPathNode>,
    val isInferred: Boolean,
    val origin: DependencyChainOrigin = DependencyChainOrigin.MANIFEST,
)
