/*
 * Command and environment ready to run, with runtime origin, optional starter and failure message.
 */
package io.brilavio.process

data class PreparedCommand(
    val command: List<String>,
    val environment: Map<String, String>,
    val source: NodeRuntimeSource = NodeRuntimeSource.PATH,
    val processStarter: (() -> Process)? = null,
    val failureMessage: String? = null,
)
