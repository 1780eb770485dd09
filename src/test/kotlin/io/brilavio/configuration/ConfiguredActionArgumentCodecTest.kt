/*
 * Checks that format writes action arguments as text and parse reads them back into the same list,
 * except that a blank prompt comes back as the name.
 */
package io.brilavio.configuration

import io.brilavio.model.ConfiguredActionArgumentState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConfiguredActionArgumentCodecTest {
    @Test
    fun `argument lists round-trip through their text form`() {
        val arguments = listOf(
            ConfiguredActionArgumentState("ticket", "Ticket id", true),
            ConfiguredActionArgumentState("note", "Note", false),
            ConfiguredActionArgumentState("plain", "", true),
        )
        val text = ConfiguredActionArgumentCodec.format(arguments)
        // Entries are name:prompt joined by ", "; the entry whose third value is false ends in ?,
        // and the blank prompt is written as the name.
        assertEquals("ticket:Ticket id, note:Note?, plain:plain", text)
        assertEquals(arguments.map { if (it.prompt.isBlank()) it.copy(prompt = it.name) else it }, ConfiguredActionArgumentCodec.parse(text))
        // The empty-name entry and the blank ones are dropped.
        assertEquals(listOf(ConfiguredActionArgumentState("id", "id", true)), ConfiguredActionArgumentCodec.parse(" id , :x, "))
    }
}
