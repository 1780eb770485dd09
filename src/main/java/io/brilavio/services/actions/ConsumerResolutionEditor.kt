/*
 * Pins a package version in a package.json "resolutions" block by editing the text in place, so
 * formatting elsewhere survives. update checks that the pins it finds still match what the caller
 * last saw, rewrites each matching string value, and adds an exact-name rule through insert when
 * none exists.
 */
package io.brilavio.services.actions

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

internal object ConsumerResolutionEditor {
    /**
     * Duplicate detection makes both parses throw on repeated keys, so the final readTree also
     * rejects an edit that left two keys with the same name.
     */
    private val mapper = ObjectMapper().enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)

    fun update(content: String, name: String, version: String, expectedPins: Map<String, String>): String {
        require(PublicationVersionTemplate.isValid(version)) { "Invalid resolution version." }
        require(name.matches(Regex("(?:@[A-Za-z0-9][A-Za-z0-9_.-]*/)?[A-Za-z0-9][A-Za-z0-9_.-]*"))) { "Invalid package name." }
        val root = mapper.readTree(content)
        require(root.isObject) { "package.json must be an object." }
        val resolutions = root.path("resolutions")
        require(resolutions.isMissingNode || resolutions.isObject) { "resolutions must be an object." }
        val selectors = setOf(name, "**/$name")
        val current = resolutions.fields().asSequence()
            .filter { it.key in selectors }
            .associate { it.key to it.value.asText() }
        require(current == expectedPins) { "Resolution rules changed. Refresh before pinning a version." }
        val ranges = ManifestTextEdits.stringValues(content, mapper, setOf("resolutions"), selectors)
        // A matched pin that is not a string yields no range, so the counts differ and the edit is
        // refused.
        require(ranges.size == current.size) { "Resolution rules must be string values." }

        // Every matched rule gets the same JSON-quoted version, so each replacement carries its
        // own quotes.
        var updated = ManifestTextEdits.replace(content, ranges, mapper.writeValueAsString(version))
        if (!resolutions.has(name)) {
            var resolutionsStart = -1; var resolutionsEnd = -1; var rootEnd = -1
            var objectDepth = 0; var insideResolutions = false
            // Find the character offsets of the resolutions object and of the root object's closing brace.
            mapper.factory.createParser(updated).use { parser ->
                while (true) {
                    val token = parser.nextToken() ?: break
                    when (token) {
                        JsonToken.START_OBJECT -> {
                            objectDepth++
                            if (objectDepth == 2 && parser.currentName() == "resolutions") {
                                insideResolutions = true
                                resolutionsStart = parser.currentTokenLocation().charOffset.toInt()
                            }
                        }
                        JsonToken.END_OBJECT -> {
                            if (insideResolutions && objectDepth == 2) {
                                resolutionsEnd = parser.currentTokenLocation().charOffset.toInt()
                                insideResolutions = false
                            }
                            if (objectDepth == 1) rootEnd = parser.currentTokenLocation().charOffset.toInt()
                            objectDepth--
                        }
                        JsonToken.VALUE_STRING -> parser.text
                        else -> Unit
                    }
                }
            }
            val field = "${mapper.writeValueAsString(name)}: ${mapper.writeValueAsString(version)}"
            updated = if (resolutionsStart >= 0) {
                insert(updated, resolutionsStart, resolutionsEnd, field, resolutions.size() > 0)
            } else {
                // Because the content parsed as an object, its first '{' is the root's opening
                // brace.
                insert(updated, updated.indexOf('{'), rootEnd, "\"resolutions\": {$field}", root.size() > 0)
            }
        }
        mapper.readTree(updated)
        return updated
    }

    private fun insert(content: String, start: Int, end: Int, field: String, hasFields: Boolean): String {
        require(start >= 0 && end > start) { "Cannot locate the manifest object." }
        val body = content.substring(start + 1, end)
        // A multi-line body keeps its layout: "\n  \"a\": \"1\"\n" becomes "\n  \"a\": \"1\",\n
        // \"x\": \"2\"\n", while a one-line {"a": "1"} becomes {"a": "1", "x": "2"}.
        val addition = if (body.contains('\n')) {
            val newline = if ("\r\n" in body) "\r\n" else "\n"
            val lastLine = content.substring(content.lastIndexOf('\n', end - 1) + 1, end)
            val closing = lastLine.takeIf(String::isBlank).orEmpty()
            val indent = body.lineSequence().firstOrNull { it.trimStart().startsWith('"') }
                ?.takeWhile { it == ' ' || it == '\t' } ?: "$closing  "
            "${body.trimEnd()}${if (hasFields) "," else ""}$newline$indent$field$newline$closing"
        } else {
            "${body.trimEnd()}${if (hasFields) ", " else ""}$field"
        }
        return content.replaceRange(start + 1, end, addition)
    }
}
