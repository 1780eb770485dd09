/*
 * One package step in a dependency path, where project, branch and kind may be absent.
 */
package io.brilavio.model

import java.nio.file.Path

data class DependencyPathNode(
    val packageName: String,
    val version: String,
    val projectPath: Path?,
    val branch: String?,
    val dependencyKind: DependencyKind?,
)
