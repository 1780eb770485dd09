/*
 * Holds journal output as text that only keeps its newest part, capped both by character count and
 * by line count. Callers append chunks and read text; truncated stays true from the first drop
 * until clear.
 */
package io.brilavio.ui.journal

/**
 * Keeps journal output bounded, retaining only its tail.
 */
internal class JournalOutputBuffer {
    var text: String = ""
        private set

    var truncated: Boolean = false
        private set

    fun clear() {
        text = ""
        truncated = false
    }

    fun append(chunk: String) {
        // Taking only the last MAX_CHARACTERS of the chunk keeps the string from growing large
        // when one huge chunk arrives.
        val combined = text + chunk.takeLast(MAX_CHARACTERS)
        // Example: with 32,760 chars held and a 20-char chunk, combined has 32,780 chars, so at
        // least the first 12 are dropped.
        val afterCharacterLimit = (combined.length - MAX_CHARACTERS).coerceAtLeast(0)
        var lineCount = 0
        var start = afterCharacterLimit

        // Drop everything up to the MAX_LINES-th newline counted from the end.
        for (index in combined.lastIndex downTo afterCharacterLimit) {
            // Cutting after the 300th newline from the end keeps at most 299 newlines, which is at
            // most 300 lines.
            if (combined[index] == '\n' && ++lineCount >= MAX_LINES) {
                start = index + 1
                break
            }
        }

        // start is above zero whenever anything was dropped, including the character-limit cut.
        truncated = truncated || chunk.length > MAX_CHARACTERS || start > 0
        text = combined.substring(start)
    }

    companion object {
        const val MAX_CHARACTERS = 32_768
        const val MAX_LINES = 300
    }
}
