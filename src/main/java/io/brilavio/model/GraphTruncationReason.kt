/*
 * Four truncation-reason constants; their declaration order fixes ordinal() and compareTo results.
 */
package io.brilavio.model

enum class GraphTruncationReason {
    PATHS,
    CYCLES,
    DEPTH,
    STEPS,
}
