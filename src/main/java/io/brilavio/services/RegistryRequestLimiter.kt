/*
 * Runs registry work under a fair semaphore whose permit count is resized from the supplied
 * setting before each acquire.
 */
package io.brilavio.services

import io.brilavio.configuration.RegistryRequestPolicy
import java.util.concurrent.Semaphore

/** Dynamically applies the configured concurrency cap to active registry work. */
class RegistryRequestLimiter(private val parallelRequests: () -> Int) {
    private val slots = Slots()

    fun <T> withPermit(action: () -> T): T {
        slots.resize(parallelRequests)
        slots.acquire()
        try {
            return action()
        } finally {
            slots.release()
        }
    }

    private class Slots : Semaphore(RegistryRequestPolicy.DEFAULT_PARALLEL_REQUESTS, true) {
        private var limit = RegistryRequestPolicy.DEFAULT_PARALLEL_REQUESTS

        @Synchronized
        fun resize(parallelRequests: () -> Int) {
            val requested = RegistryRequestPolicy.normalize(parallelRequests())
            // With a limit of 12 and a request of 8, reducePermits(4) runs. In-flight holders keep
            // their permits, and new callers wait until enough of them release.
            val delta = requested - limit
            if (delta > 0) release(delta)
            if (delta < 0) reducePermits(-delta)
            limit = requested
        }
    }
}
