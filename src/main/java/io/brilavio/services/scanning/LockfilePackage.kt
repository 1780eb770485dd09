/*
 * Represents one lockfile package with its id, name, version and dependency edges.
 */
package io.brilavio.services.scanning

data class LockfilePackage(
    val id: String,
    val name: String,
    val version: String,
    val dependencies: List<LockfileEdge>
)
