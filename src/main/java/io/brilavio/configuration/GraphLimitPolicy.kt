/*
 * Holds the default values and the allowed inclusive ranges for the path, cycle, depth and
 * traversal-step limits on graph traversal.
 */
package io.brilavio.configuration

object GraphLimitPolicy {
    const val DEFAULT_PATHS = 100
    const val DEFAULT_CYCLES = 50
    const val DEFAULT_DEPTH = 32
    const val DEFAULT_TRAVERSAL_STEPS = 10_000

    val paths = 1..5_000
    val cycles = 1..1_000
    val depth = 2..256
    val traversalSteps = 100..2_000_000
}
