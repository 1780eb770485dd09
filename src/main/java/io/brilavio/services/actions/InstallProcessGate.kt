/*
 * Hands out one of 64 locks chosen by the normalized workspace path, already held; the caller must
 * unlock it.
 */
package io.brilavio.services.actions

import java.nio.file.Path
import java.util.concurrent.locks.ReentrantLock

/** Serializes install processes per workspace root using a fixed set of striped locks. */
internal object InstallProcessGate {
    private val locks = Array(64) { ReentrantLock() }

    fun acquire(root: Path): ReentrantLock {
        // Masking the sign bit keeps the index non-negative.
        val normalized = root.toAbsolutePath().normalize().hashCode().and(Int.MAX_VALUE)
        return locks[normalized % locks.size].also(ReentrantLock::lockInterruptibly)
    }
}
