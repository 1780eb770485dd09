/*
 * Immutable value holding a local project's path, version string, branch name and dirty flag.
 */
package io.brilavio.model

import java.nio.file.Path

data class LocalDependencyProject(
    val path: Path,
    val version: String,
    val branch: String,
    val dirty: Boolean,
)
