/*
 * Serializable argument record whose defaults fill missing fields: blank strings, required true.
 */
package io.brilavio.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfiguredActionArgumentState(
    val name: String = "",
    val prompt: String = "",
    val required: Boolean = true,
)
