/*
 * Keeps a per-project, thread-safe set of approved roots, keyed by absolute normalized path so
 * differently written paths to one directory match.
 */
package io.brilavio.services.scanning

import com.intellij.openapi.components.Service

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class LocalScanApprovalState {
    private val approved = ConcurrentHashMap.newKeySet<Path>()

    fun isConfirmed(root: String): Boolean = approved.contains(Path.of(root).toAbsolutePath().normalize())

    /**
     * Returns true only when the root was not already approved.
     */
    fun confirm(root: String): Boolean = approved.add(Path.of(root).toAbsolutePath().normalize())
}
