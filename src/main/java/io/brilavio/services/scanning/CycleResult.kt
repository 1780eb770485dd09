/*
 * The cycles a cycle search found and the reasons it stopped early.
 */
package io.brilavio.services.scanning

import io.brilavio.model.DependencyCycle
import io.brilavio.model.GraphTruncationReason

internal data class CycleResult(
    val cycles: List<DependencyCycle>,
    val truncationReasons: Set<GraphTruncationReason>,
)
