/*
 * Records one named dependency resolved to possibly several package ids, with its kind and an
 * inferred flag.
 */
package io.brilavio.services.scanning

import io.brilavio.model.DependencyKind

data class LockfileEdge(
    val dependencyName: String,
    val targetIds: Set<String>,
    val kind: DependencyKind = DependencyKind.DEPENDENCY,
    val inferred: Boolean = false,
)
