/*
 * Keeps only the newest maxCharacters characters of appended output by dropping or trimming the
 * oldest chunks whenever the total exceeds the limit. content() joins what remains and starts with
 * a notice line if anything was ever dropped.
 */
package io.brilavio.process

import java.util.ArrayDeque

internal class ProcessOutputBuffer(private val maxCharacters: Int) {

    private val chunks = ArrayDeque<String>()
    private var characterCount = 0
    private var truncated = false

    fun append(value: String) {
        // With a non-positive limit nothing is stored, and any non-empty value only marks the
        // buffer as truncated.
        if (value.isEmpty() || maxCharacters <= 0) {
            truncated = truncated || value.isNotEmpty()
            return
        }

        chunks.addLast(value)
        characterCount += value.length
        while (characterCount > maxCharacters && chunks.isNotEmpty()) {
            val oldest = chunks.removeFirst()
            // For example, with a limit of 5, appending "abc" then "defg" gives a count of 7 and
            // an overflow of 2, so "abc" is trimmed to "c" and the count returns to 5.
            val overflow = characterCount - maxCharacters
            if (oldest.length > overflow) {
                chunks.addFirst(oldest.substring(overflow))
                characterCount -= overflow
            } else {
                characterCount -= oldest.length
            }
            truncated = true
        }
    }

    fun content(): String = buildString {
        if (truncated) {
            appendLine("[Earlier process output was truncated.]")
        }
        chunks.forEach(::append)
    }
}
