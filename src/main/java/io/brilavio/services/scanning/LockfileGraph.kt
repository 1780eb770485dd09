/*
 * Holds a parsed lockfile's packages keyed by id and the root's outgoing edges.
 */
package io.brilavio.services.scanning

import io.brilavio.model.DependencyChainOrigin

data class LockfileGraph(
    val origin: DependencyChainOrigin,
    val packages: Map<String, LockfilePackage>,
    val rootDependencies: List<LockfileEdge>,
)
