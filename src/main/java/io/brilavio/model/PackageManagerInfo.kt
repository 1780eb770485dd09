/*
 * Detected package manager name, optional version, and where it was determined.
 */
package io.brilavio.model

import java.nio.file.Path

data class PackageManagerInfo(
    val name: String,
    val version: String?,
    val source: PackageManagerSource,
    val sourcePath: Path?
)
