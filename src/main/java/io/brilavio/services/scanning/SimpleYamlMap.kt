/*
 * Parses indented "key: value" lines into an immutable tree. parse grows a MutableYamlMap tree
 * with an indent stack, then freeze copies it recursively. Lines without a key separator, such as
 * list items, are dropped. Quotes and trailing comments are stripped only when scalarValue is
 * read.
 */
package io.brilavio.services.scanning

internal data class SimpleYamlMap(
    val children: Map<String, SimpleYamlMap>,
    val scalar: String? = null,
) {
    fun map(key: String): SimpleYamlMap? = children[key]

    fun scalarValue(): String? = scalar?.yamlLikeValue()

    companion object {
        fun parse(lines: List<String>): SimpleYamlMap {
            val root = MutableYamlMap()
            // Stack of (indent, node); a line is attached to the nearest node with a smaller indent.
            val stack = mutableListOf(-1 to root)
            lines.forEach { rawLine ->
                if (rawLine.isBlank() || rawLine.trimStart().startsWith('#')) return@forEach
                val indent = rawLine.indexOfFirst { !it.isWhitespace() }.coerceAtLeast(0)
                val line = rawLine.trim()
                val colon = yamlKeySeparator(line)
                if (colon >= 0) {
                    val key = line.substring(0, colon).trim().trim('"', '\'')
                    val inlineValue = line.substring(colon + 1).trim().ifEmpty { null }
                    // Pops nodes at the same or deeper indent, so the line attaches to its nearest
                    // shallower ancestor, and root's -1 is never popped. After "a:" at 0 and "  b:
                    // 1" at 2, "c:" at 0 pops both and lands under root.
                    while (stack.last().first >= indent) stack.removeLast()
                    val node = MutableYamlMap(scalar = inlineValue)
                    // A repeated key under one parent replaces the earlier node with its children.
                    stack.last().second.children[key] = node
                    stack.add(indent to node)
                }
            }
            return root.freeze()
        }
    }
}

private class MutableYamlMap(
    var scalar: String? = null,
    val children: MutableMap<String, MutableYamlMap> = mutableMapOf(),
) {
    fun freeze(): SimpleYamlMap = SimpleYamlMap(
        children = children.mapValues { it.value.freeze() },
        scalar = scalar,
    )
}

// Index of the first ':' outside quotes that is followed by whitespace or ends the line, or -1.
private fun yamlKeySeparator(line: String): Int {
    var quote: Char? = null
    line.forEachIndexed { index, char ->
        if (char == '"' || char == '\'') quote = if (quote == char) null else quote ?: char
        if (char == ':' && quote == null && (index == line.lastIndex || line[index + 1].isWhitespace())) return index
    }
    return -1
}

/**
 * For "\"1.2\" # pin" the comment is cut before quotes are trimmed, giving 1.2.
 */
internal fun String.yamlLikeValue(): String = trim()
    .substringBefore(" #")
    .trim()
    .trim('"', '\'')
