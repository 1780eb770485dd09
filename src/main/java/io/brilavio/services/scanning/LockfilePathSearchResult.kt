/*
 * Bundles a lockfile path search outcome: dependency chains, cycles, any truncation reasons, and
 * the number of traversal steps taken.
 */
package io.brilavio.services.scanning

import io.brilavio.model.DependencyChain
import io.brilavio.model.DependencyCycle
import io.brilavio.model.GraphTruncationReason

data class LockfilePathSearchResult(
    val chains: List<DependencyChain>,
    val cycles: List<DependencyCycle>,
    val truncationReasons: Set<GraphTruncationReason>,
    val traversalSteps: Int
)
