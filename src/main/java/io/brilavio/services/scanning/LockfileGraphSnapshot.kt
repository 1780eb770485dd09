/*
 * Pairs a parsed lockfile graph with the path it was read from.
 */
package io.brilavio.services.scanning

import java.nio.file.Path

data class LockfileGraphSnapshot(val path: Path, val graph: LockfileGraph)
