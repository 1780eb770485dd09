/*
 * Checks that ManifestTextEdits.stringValues finds the character spans of string values for chosen
 * keys sitting directly inside chosen top-level sections. It also checks that replace writes new
 * text into exactly those spans and leaves the rest of the content as it was.
 */
package io.brilavio.services.actions

import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ManifestTextEditsTest {
    @Test
    fun `only direct string values of the named sections are replaced`() {
        val content = """
            {
              "name": "a",
              "dependencies": { "x": "^1.0.0", "y": "1.0.0", "deep": { "x": "1.0.0" }, "x2": "1" },
              "peerDependencies": {"x":"~1.0.0"},
              "devDependencies": { "x": "1.0.0" },
              "x": "top"
            }
        """.trimIndent()
        // Only x under dependencies and peerDependencies qualifies. The nested deep.x, the similar
        // key x2, devDependencies.x and the top-level x must all be skipped.
        val spans = ManifestTextEdits.stringValues(content, ObjectMapper(), setOf("dependencies", "peerDependencies"), setOf("x"))

        // The spans include the surrounding quotes, and the spacing differences between sections
        // do not affect them.
        assertEquals(listOf("\"^1.0.0\"", "\"~1.0.0\""), spans.map { content.substring(it.start, it.end) })
        // Because the spans cover the quotes, the replacement text must supply its own.
        assertEquals(
            content.replace("\"^1.0.0\"", "\"2.0.0\"").replace("\"~1.0.0\"", "\"2.0.0\""),
            ManifestTextEdits.replace(content, spans, "\"2.0.0\""),
        )
    }
}
