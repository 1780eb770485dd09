/*
 * Captures a project's manifest state: root path, package name and version, declared dependencies,
 * and git state.
 */
package io.brilavio.services.scanning

import io.brilavio.model.GitState
import java.nio.file.Path

data class ManifestSnapshot(
    val projectRoot: Path,
    val packageName: String,
    val packageVersion: String,
    val dependencies: List<DeclaredDependency>,
    val gitState: GitState
)
