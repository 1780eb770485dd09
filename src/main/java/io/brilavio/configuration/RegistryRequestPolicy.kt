/*
 * Clamps the parallel registry request count into 1..32, so 50 becomes 32.
 */
package io.brilavio.configuration

object RegistryRequestPolicy {
    const val DEFAULT_PARALLEL_REQUESTS = 12
    val parallelRequests = 1..32

    fun normalize(value: Int): Int = value.coerceIn(parallelRequests)
}
