/*
 * Parses the lockfile named by fileName into a LockfileGraph, or returns null.
 */
package io.brilavio.services.scanning

import java.nio.file.Path

interface LockfileGraphParser {
    val fileName: String

    fun parse(path: Path, rootDependencies: List<DeclaredDependency>, projectRoot: Path): LockfileGraph?
}
