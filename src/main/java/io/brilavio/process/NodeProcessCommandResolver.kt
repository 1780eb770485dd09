/*
 * Decides which package manager a project uses and how its commands are started. The manager the
 * project's lockfiles name wins, then the IDE's configured manager, then the IDE's default, then
 * npm. A package-manager command runs through the IDE's own command line when the project sets an
 * interpreter or manager explicitly and that manager is the one wanted. Every other command gets
 * the explicit local interpreter's folder first on PATH, or else the version manager that the
 * project's configuration selects, and its program is then looked up on the prepared PATH. A
 * program that cannot be found gives a PreparedCommand with a failure message instead.
 */
package io.brilavio.process

import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand
import com.intellij.openapi.project.Project
import com.intellij.util.EnvironmentUtil
import java.nio.file.Path

object NodeProcessCommandResolver {
    private const val DEFAULT_PACKAGE_MANAGER = "npm"
    private const val VERSION_TIMEOUT_SECONDS = 10L
    private const val VERSION_DRAIN_TIMEOUT_SECONDS = 2L

    /** True when the IDE settings name a package manager for the project. */
    fun hasExplicitPackageManager(project: Project): Boolean =
        WebStormNodeEnvironment.configuredPackageManagerName(project) != null

    fun packageManagerName(project: Project, detectedManager: String?): String =
        detectedManager?.takeIf(String::isNotBlank)
            ?: WebStormNodeEnvironment.configuredPackageManagerName(project)
            ?: WebStormNodeEnvironment.packageManagerName(project)
            ?: DEFAULT_PACKAGE_MANAGER

    /**
     * The version of the manager that runs in [projectRoot]: the IDE's package version when the
     * IDE runs it, else what `<manager> --version` prints there; null when neither is known.
     */
    fun packageManagerVersion(project: Project, projectRoot: Path, detectedManager: String?): String? {
        val manager = packageManagerName(project, detectedManager)
        if (usesIdePackageManager(project, manager)) {
            WebStormNodeEnvironment.packageManagerVersion(project, manager)?.let { return it }
        }
        val prepared = prepareLocal(project, projectRoot, listOf(manager, "--version"), EnvironmentUtil.getEnvironmentMap())
        if (prepared.failureMessage != null) return null
        val result = ExternalProcessRunner.run(
            prepared.command,
            projectRoot,
            VERSION_TIMEOUT_SECONDS,
            VERSION_DRAIN_TIMEOUT_SECONDS,
            sanitizeForCredentials = false,
            environmentOverrides = prepared.environment,
        )
        if (!result.isSuccess) return null
        // Warnings may share the output, so the first line that starts like a version is taken.
        return result.output.lineSequence()
            .map { it.trim().removePrefix("v") }
            .firstOrNull { it.firstOrNull()?.isDigit() == true }
    }

    /** Prepares a command line as given, e.g. a custom publish command. */
    fun prepare(
        project: Project,
        workingDirectory: Path,
        command: List<String>,
        environmentOverrides: Map<String, String>,
    ): PreparedCommand =
        prepareLocal(project, workingDirectory, command, EnvironmentUtil.getEnvironmentMap() + environmentOverrides)

    fun preparePackageManager(
        project: Project,
        workingDirectory: Path,
        detectedManager: String?,
        command: NpmCommand,
        arguments: List<String>,
        environmentOverrides: Map<String, String>,
    ): PreparedCommand {
        val manager = packageManagerName(project, detectedManager)
        if (usesIdePackageManager(project, manager)) {
            WebStormNodeEnvironment.preparePackageManagerCommand(
                project,
                workingDirectory,
                command,
                arguments,
                environmentOverrides,
            )?.let { prepared ->
                // The IDE also prepares commands for interpreters that are not on this machine.
                return if (WebStormNodeEnvironment.hasLocalInterpreter(project)) {
                    prepared
                } else {
                    prepared.copy(source = NodeRuntimeSource.WEBSTORM_REMOTE)
                }
            }
        }
        val commandLine = listOf(manager, command.getCliOption(manager.equals("yarn", ignoreCase = true))) + arguments
        return prepareLocal(project, workingDirectory, commandLine, EnvironmentUtil.getEnvironmentMap() + environmentOverrides)
    }

    /** The IDE runs the manager only when its settings were chosen and name that manager. */
    private fun usesIdePackageManager(project: Project, manager: String): Boolean =
        (WebStormNodeEnvironment.hasExplicitInterpreter(project) || hasExplicitPackageManager(project)) &&
            manager.equals(WebStormNodeEnvironment.packageManagerName(project), ignoreCase = true)

    private fun prepareLocal(
        project: Project,
        workingDirectory: Path,
        command: List<String>,
        environment: Map<String, String>,
    ): PreparedCommand {
        if (command.isEmpty()) return PreparedCommand(command, environment, failureMessage = "No command to run.")
        val prepared =
            (if (WebStormNodeEnvironment.hasExplicitInterpreter(project)) {
                WebStormNodeEnvironment.prepareCommand(project, command, environment)
            } else {
                null
            }) ?: NodeRuntimeEnvironmentResolver.prepare(command, workingDirectory, environment)
        // The process would look the program up on the IDE's PATH, so it is looked up on the
        // prepared one here; a bare name comes back unchanged when nothing matches.
        val resolved = ExecutableResolver.resolve(prepared.command, prepared.environment)
        val executable = resolved.first()
        if (resolved == prepared.command && !executable.contains('/') && !executable.contains('\\')) {
            return prepared.copy(failureMessage = "Cannot find \"$executable\" on PATH.")
        }
        return prepared.copy(command = resolved)
    }
}
