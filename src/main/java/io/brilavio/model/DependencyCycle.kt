/*
 * Immutable wrapper around an ordered list of package strings; equality compares the list.
 */
package io.brilavio.model

data class DependencyCycle(
    val packages: List<String>,
)
