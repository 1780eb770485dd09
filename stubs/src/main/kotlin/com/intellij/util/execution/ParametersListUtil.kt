// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): splits a command line into arguments and joins
// arguments into a command line. Written from the plug-in's calls.
package com.intellij.util.execution

object ParametersListUtil {
    /**
     * Splits at unquoted white space. Double quotes group text into one argument and are dropped; inside them \" stands
     * for a quote. For example `git commit -m "a \"b\" c"` gives [git, commit, -m, a "b" c].
     */
    @JvmStatic
    fun parse(parameterString: String): List<String> {
        val parameters = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var hasToken = false
        var index = 0
        while (index < parameterString.length) {
            val char = parameterString[index]
            when {
                inQuotes && char == '\\' && parameterString.getOrNull(index + 1) == '"' -> {
                    current.append('"')
                    index++
                }
                char == '"' -> {
                    inQuotes = !inQuotes
                    hasToken = true
                }
                !inQuotes && char.isWhitespace() -> {
                    if (hasToken) parameters += current.toString()
                    current.setLength(0)
                    hasToken = false
                }
                else -> {
                    current.append(char)
                    hasToken = true
                }
            }
            index++
        }
        if (hasToken) parameters += current.toString()
        return parameters
    }

    /** Joins with spaces, quoting arguments that are empty or hold white space or quotes, so parse gives them back. */
    @JvmStatic
    fun join(parameters: List<String>): String = parameters.joinToString(" ") { parameter ->
        if (parameter.isEmpty() || parameter.any { it.isWhitespace() || it == '"' }) {
            "\"" + parameter.replace("\"", "\\\"") + "\""
        } else {
            parameter
        }
    }
}
