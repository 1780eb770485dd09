/*
 * Immutable value pairing a linked-dependency kind and transport with a resolved path and a
 * manifest-declared flag.
 */
package io.brilavio.model

import java.nio.file.Path

data class LinkedDependencyInfo(
    val kind: LinkedDependencyKind,
    val transport: LinkedDependencyTransport,
    val resolvedPath: Path,
    val declaredInManifest: Boolean,
)
