/*
 * Holds dependency chains, cycles and the reasons a graph walk was cut short.
 */
package io.brilavio.model

data class DependencyImpact(
    val chains: List<DependencyChain> = emptyList(),
    val cycles: List<DependencyCycle> = emptyList(),
    val truncationReasons: Set<GraphTruncationReason> = emptySet(),
) {
    /**
     * True whenever at least one truncation reason is recorded.
     */
    val pathsTruncated: Boolean
        get() = truncationReasons.isNotEmpty()
}
