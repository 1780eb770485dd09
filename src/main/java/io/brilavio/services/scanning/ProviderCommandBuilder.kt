/*
 * Turns a user-supplied search provider string into an argument list that searches the current
 * directory for targetName. The first token, lowercased, selects rg, findstr or grep, whose
 * remaining tokens stay as options before the fixed arguments.
 */
package io.brilavio.services.scanning

import com.intellij.util.execution.ParametersListUtil

internal object ProviderCommandBuilder {
    fun build(provider: String, targetName: String): List<String> {
        val tokens = ParametersListUtil.parse(provider).filter { it.isNotBlank() }
        // A blank provider gives an empty list.
        val executable = tokens.firstOrNull()?.lowercase() ?: return emptyList()
        val options = tokens.drop(1)
        return when (executable) {
            "rg" -> listOf("rg") + options + listOf(
                "--no-messages",
                "--fixed-strings",
                "--glob",
                "package.json",
                "--glob",
                "yarn.lock",
                "--glob",
                "pnpm-lock.yaml",
                "--glob",
                "package-lock.json",
                targetName,
                ".",
            )
            "findstr" -> listOf("findstr") + options + listOf("/S", "/M", targetName, "*")
            "grep" -> listOf("grep") + options + listOf("-R", "-n", targetName, ".")
            else -> tokens + listOf(targetName, ".")
        }
    }
}
