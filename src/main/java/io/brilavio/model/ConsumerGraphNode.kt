/*
 * Immutable package node whose dependency and parent ids are sets, so duplicates collapse.
 */
package io.brilavio.model

data class ConsumerGraphNode(
    val id: String,
    val name: String,
    val version: String,
    val dependencies: Set<String>,
    val parents: Set<String>,
    val inferred: Boolean = false,
)
