// Stand-in for the IntelliJ Platform's Node.js support (hosting the plug-in): package-manager command lines and
// package kinds. Written from the plug-in's calls.
package com.intellij.javascript.nodejs.npm

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand
import com.intellij.openapi.project.Project
import java.nio.file.Path

object NpmUtil {
    /**
     * `<package manager> <command> <arguments>` in [workingDirectory], with the folder of [interpreter] first on PATH.
     * Throws when the project has no package manager.
     */
    @JvmStatic
    fun createNpmCommandLine(
        project: Project,
        workingDirectory: Path,
        interpreter: NodeJsInterpreter,
        command: NpmCommand,
        arguments: List<String>,
    ): GeneralCommandLine {
        val manager = NpmManager.getInstance(project).getPackage(interpreter)
            ?: throw IllegalStateException("No package manager found")
        val commandLine = GeneralCommandLine(
            listOf(manager.systemDependentPath, command.getCliOption(isYarnAlikePackage(manager))) + arguments,
        ).withWorkingDirectory(workingDirectory)
        NodeCommandLineUtil.prependNodeDirToPATH(commandLine.environment, interpreter)
        return commandLine
    }

    @JvmStatic
    fun isYarnAlikePackage(nodePackage: NodePackage): Boolean = nodePackage.name.equals("yarn", ignoreCase = true)

    @JvmStatic
    fun isPnpmPackage(nodePackage: NodePackage): Boolean = nodePackage.name.equals("pnpm", ignoreCase = true)

    @JvmStatic
    fun isBunPackage(nodePackage: NodePackage): Boolean = nodePackage.name.equals("bun", ignoreCase = true)
}
