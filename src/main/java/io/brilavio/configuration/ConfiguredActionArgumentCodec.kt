/*
 * Converts action argument lists to and from comma-separated text, where each entry is name:prompt
 * and a trailing ? marks the argument as optional.
 */
package io.brilavio.configuration

import io.brilavio.model.ConfiguredActionArgumentState

object ConfiguredActionArgumentCodec {
    fun format(arguments: List<ConfiguredActionArgumentState>): String =
        arguments.joinToString(", ") { argument ->
            buildString {
                append(argument.name)
                append(':')
                // A blank prompt is written out as the name, so parsing the text gives the same
                // prompt back.
                append(argument.prompt.ifBlank { argument.name })
                if (!argument.required) append('?')
            }
        }

    fun parse(value: String): List<ConfiguredActionArgumentState> = value.split(',').mapNotNull { entry ->
        val parts = entry.trim().split(':', limit = 2)
        val name = parts.firstOrNull()?.trim().orEmpty()
        if (name.isBlank()) return@mapNotNull null
        // For example, "id:User id?" parses to prompt "User id" with required false, and a bare
        // "id" parses to prompt "id" with required true.
        val rawPrompt = parts.getOrNull(1)?.trim() ?: name
        ConfiguredActionArgumentState(name, rawPrompt.removeSuffix("?").ifBlank { name }, !rawPrompt.endsWith('?'))
    }
}
