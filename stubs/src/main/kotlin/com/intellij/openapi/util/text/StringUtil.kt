// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): string helpers. Written from the plug-in's calls.
package com.intellij.openapi.util.text

object StringUtil {
    /** Replaces the characters that have a meaning in XML/HTML with their entities. */
    @JvmStatic
    fun escapeXmlEntities(text: String): String = buildString(text.length) {
        for (char in text) {
            when (char) {
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '&' -> append("&amp;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(char)
            }
        }
    }
}
