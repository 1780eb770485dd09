// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): a command line with working directory and
// environment that starts a real process. Written from the plug-in's calls.
package com.intellij.execution.configurations

import com.intellij.util.EnvironmentUtil
import java.nio.file.Path

class GeneralCommandLine(command: List<String>) {
    private val command = command.toList()
    private var workingDirectory: Path? = null
    private var redirectErrorStream = false

    /** Variables set for the process on top of the IDE's environment. */
    val environment: MutableMap<String, String> = LinkedHashMap()

    /** The IDE's environment with [environment] applied, as the process gets it. */
    val effectiveEnvironment: Map<String, String>
        get() = EnvironmentUtil.getEnvironmentMap() + environment

    fun withWorkingDirectory(directory: Path?): GeneralCommandLine = apply { workingDirectory = directory }

    fun withRedirectErrorStream(redirect: Boolean): GeneralCommandLine = apply { redirectErrorStream = redirect }

    fun withEnvironment(variables: Map<String, String>): GeneralCommandLine = apply { environment.putAll(variables) }

    /** The program and its arguments (the plug-in asks for no other program name to display). */
    fun getCommandLineList(exeToDisplay: String?): List<String> = command

    fun createProcess(): Process {
        val builder = ProcessBuilder(command).redirectErrorStream(redirectErrorStream)
        workingDirectory?.let { builder.directory(it.toFile()) }
        builder.environment().apply {
            clear()
            putAll(effectiveEnvironment)
        }
        return builder.start()
    }
}
