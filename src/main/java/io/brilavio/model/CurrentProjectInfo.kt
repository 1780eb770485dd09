/*
 * Immutable snapshot of a project root and its publishability; package-manager fields default to
 * null, and conflicting lockfile paths default to an empty list.
 */
package io.brilavio.model

import java.nio.file.Path

data class CurrentProjectInfo(
    val root: Path,
    val name: String,
    val version: String,
    val publishability: Publishability,
    val packageManager: PackageManagerInfo? = null,
    val conflictingPackageManagerLockfiles: List<Path> = emptyList(),
    val detectedPackageManagerName: String? = null,
    val registry: String? = null,
)
