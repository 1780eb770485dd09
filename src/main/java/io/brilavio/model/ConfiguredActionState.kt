package io.brilavio.model

import kotlinx.serialization.Serializable

/** Configured command action with its icon and arguments. */
@Serializable
data class ConfiguredActionState(
    val name: String = "",
    val command: String = "",
    val availableInBulk: Boolean = false,
    val parallel: Boolean = false,
    val iconId: String = "run",
    val arguments: List<ConfiguredActionArgumentState> = emptyList(),
    val builtInId: String = "",
)
