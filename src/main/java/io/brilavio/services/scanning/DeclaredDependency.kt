/*
 * One entry of a manifest dependency section: the package name, the declared version or range,
 * and the section it was declared in.
 */
package io.brilavio.services.scanning

import io.brilavio.model.DependencyKind

data class DeclaredDependency(
    val name: String,
    val version: String,
    val kind: DependencyKind,
)
