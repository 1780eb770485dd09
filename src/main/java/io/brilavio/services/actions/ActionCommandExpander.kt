/*
 * Splits a command line into arguments, honouring quotes, and then fills ${...} placeholders in
 * each argument with match fields and custom values. Because splitting happens first, a value that
 * contains spaces stays inside one argument.
 */
package io.brilavio.services.actions

import com.intellij.util.execution.ParametersListUtil
import io.brilavio.model.DependencyMatch

internal object ActionCommandExpander {
    fun expand(
        command: String,
        item: DependencyMatch,
        dependencyName: String,
        customArguments: Map<String, String>
    ): List<String> = ParametersListUtil.parse(command).map { argument ->
        customArguments.entries.fold(
            argument
                .replace("\${projectName}", item.projectName)
                .replace("\${projectPath}", item.projectPath.toString())
                .replace("\${dependencyName}", dependencyName)
                .replace("\${usedVersion}", item.dependencyVersion)
                .replace("\${currentVersion}", item.currentVersion)
                .replace("\${branch}", item.branch)
        ) { value, entry -> value.replace("\${${entry.key}}", entry.value) }
    }
}
