/*
 * Finds and rewrites chosen string values in a JSON manifest without touching the rest of its
 * text. stringValues streams the tokens once and records the character range of each matching
 * value, quotes included. replace then splices one JSON literal into every range, working from the
 * last span back so that earlier offsets stay valid.
 */
package io.brilavio.services.actions

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.ObjectMapper

object ManifestTextEdits {
    /**
     * Half-open character range [start, end) into the original content.
     */
    data class Span(val start: Int, val end: Int)

    fun stringValues(
        content: String,
        mapper: ObjectMapper,
        sections: Set<String>,
        names: Set<String>,
    ): List<Span> {
        val spans = mutableListOf<Span>()
        /**
         * Depth 1 is the root object and depth 2 a direct child object; values nested deeper never
         * match.
         */
        var objectDepth = 0
        var activeSection = false
        mapper.factory.createParser(content).use { parser: JsonParser ->
            while (true) {
                when (parser.nextToken() ?: break) {
                    JsonToken.START_OBJECT -> {
                        objectDepth += 1
                        if (objectDepth == 2) {
                            // At START_OBJECT, currentName is the field that opened this object.
                            activeSection = parser.currentName() in sections
                        }
                    }

                    JsonToken.END_OBJECT -> {
                        if (objectDepth == 2) activeSection = false
                        objectDepth -= 1
                    }

                    JsonToken.VALUE_STRING -> {
                        if (activeSection && objectDepth == 2 && parser.currentName() in names) {
                            // Reading the text finishes the lazily decoded string, so
                            // currentLocation then points just past its closing quote and the span
                            // covers the whole literal.
                            parser.text
                            spans.add(
                                Span(
                                    parser.currentTokenLocation().charOffset.toInt(),
                                    parser.currentLocation().charOffset.toInt(),
                                ),
                            )
                        }
                    }

                    else -> {}
                }
            }
        }
        return spans
    }

    fun replace(content: String, spans: List<Span>, jsonValue: String): String =
        spans.asReversed().fold(content) { updated, span ->
            updated.replaceRange(span.start, span.end, jsonValue)
        }
}
