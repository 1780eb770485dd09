/*
 * The chains from a source project to the target, the cycles met on the way and the reasons a
 * search stopped early.
 */
package io.brilavio.services.scanning

import io.brilavio.model.DependencyChain
import io.brilavio.model.DependencyCycle
import io.brilavio.model.GraphTruncationReason

data class GraphResult(
    val chains: List<DependencyChain>,
    val cycles: List<DependencyCycle>,
    val truncationReasons: Set<GraphTruncationReason>,
)
