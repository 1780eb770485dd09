/*
 * Holds a consumer project's dependency graph read from a lockfile: nodes keyed by id, the root
 * ids, any truncation reasons, and default limits of 100 paths, depth 32 and 10,000 traversal
 * steps.
 */
package io.brilavio.model

import io.brilavio.configuration.GraphLimitPolicy
import java.nio.file.Path

data class ConsumerDependencyGraph(
    val projectName: String,
    val projectVersion: String,
    val lockfile: Path,
    val nodes: Map<String, ConsumerGraphNode>,
    val rootIds: Set<String>,
    val truncationReasons: Set<GraphTruncationReason> = emptySet(),
    val maxPaths: Int = GraphLimitPolicy.DEFAULT_PATHS,
    val maxDepth: Int = GraphLimitPolicy.DEFAULT_DEPTH,
    val maxTraversalSteps: Int = GraphLimitPolicy.DEFAULT_TRAVERSAL_STEPS
)
