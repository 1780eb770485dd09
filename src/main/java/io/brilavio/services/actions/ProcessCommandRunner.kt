/*
 * Runs package-manager and custom commands in a project directory and folds each outcome into an
 * exit code plus one output text. Package-manager and custom commands are first resolved by
 * NodeProcessCommandResolver, and a failure message from it short-circuits to exit code -1.
 * Otherwise they run through ExternalProcessRunner with the prepared environment and process
 * starter. Install commands also run under a progress task, a per-directory lock and the IDE's npm
 * integration, optionally as a clean install. On timeout the output is replaced by a fixed message
 * naming the overall timeout.
 */
package io.brilavio.services.actions

import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand
import com.intellij.openapi.project.Project
import io.brilavio.BrilaVioBundle
import io.brilavio.process.ExternalProcessRunner
import io.brilavio.process.NodeProcessCommandResolver
import io.brilavio.services.IdeNpmIntegration
import io.brilavio.services.PackageManagerCommandFactory
import java.nio.file.Path

object ProcessCommandRunner {
    /**
     * output holds the process output, the resolver's failure message or the timeout message;
     * exitCode is -1 when the process never started.
     */
    data class Result(val exitCode: Int, val output: String)

    /**
     * Dispatches on the publish command kind: a Command goes through runPackageManager, which
     * takes the install path only for INSTALL and here gets no clean paths; a CustomCommand is a
     * command line resolved and run as is.
     */
    fun runPublication(
        project: Project,
        projectRoot: Path,
        detectedManager: String?,
        command: PackageManagerCommandFactory.PublishCommand,
        timeoutSeconds: Long,
        outputTimeoutSeconds: Long,
        outputSink: ((String) -> Unit)? = null,
        environmentOverrides: Map<String, String> = emptyMap(),
    ): Result = when (command) {
        is PackageManagerCommandFactory.Command -> runPackageManager(
            project,
            projectRoot,
            detectedManager,
            command.command,
            command.arguments,
            timeoutSeconds,
            outputTimeoutSeconds,
            outputSink,
            environmentOverrides,
        )

        is PackageManagerCommandFactory.CustomCommand -> {
            val prepared = NodeProcessCommandResolver.prepare(project, projectRoot, command.commandLine, environmentOverrides)
            // No process is started when preparation fails.
            prepared.failureMessage?.let { Result(-1, it) }
                ?: run {
                    // The prepared environment is passed in place of the raw overrides given to
                    // prepare.
                    val custom = ExternalProcessRunner.run(
                        prepared.command,
                        projectRoot,
                        timeoutSeconds,
                        outputTimeoutSeconds,
                        outputSink = outputSink,
                        environmentOverrides = prepared.environment,
                        processStarter = prepared.processStarter,
                    )
                    Result(
                        custom.exitCode,
                        if (custom.timedOut) {
                            "Command timed out after $timeoutSeconds seconds."
                        } else {
                            custom.output
                        },
                    )
                }
        }
    }

    /**
     * Runs the command list as given, with no project, resolver or environment overrides, so
     * nothing locates the package manager for it.
     */
    fun run(
        projectRoot: Path,
        command: List<String>,
        timeoutSeconds: Long,
        outputTimeoutSeconds: Long,
        outputSink: ((String) -> Unit)? = null,
    ): Result {
        val result = ExternalProcessRunner.run(
            command,
            projectRoot,
            timeoutSeconds,
            outputTimeoutSeconds,
            outputSink = outputSink,
        )
        return Result(
            result.exitCode,
            if (result.timedOut) "Command timed out after $timeoutSeconds seconds." else result.output,
        )
    }

    fun runPackageManager(
        project: Project,
        projectRoot: Path,
        detectedManager: String?,
        command: NpmCommand,
        arguments: List<String>,
        timeoutSeconds: Long,
        outputTimeoutSeconds: Long,
        outputSink: ((String) -> Unit)? = null,
        environmentOverrides: Map<String, String> = emptyMap(),
        cleanPaths: List<String> = emptyList(),
    ): Result {
        // Only INSTALL is serialized and shown as progress; every other command runs directly
        // below.
        if (command == NpmCommand.INSTALL) {
            return InstallProgress.run(
                project,
                BrilaVioBundle.message("install.progress.title", projectRoot.fileName.toString()),
            ) {
                // One install per project directory: waits here until the project's install lock is free.
                val lock = InstallProcessGate.acquire(projectRoot)
                try {
                    IdeNpmIntegration.installing(project, projectRoot) {
                        // Wrapped as a function so that CleanInstall decides when to invoke it.
                        val run = {
                            executePackageManager(
                                project,
                                projectRoot,
                                detectedManager,
                                command,
                                arguments,
                                timeoutSeconds,
                                outputTimeoutSeconds,
                                outputSink,
                                environmentOverrides,
                            )
                        }
                        if (cleanPaths.isEmpty()) run() else CleanInstall.run(projectRoot, cleanPaths, outputSink, run)
                    }
                } finally {
                    // Released in finally so that a throwing install never leaves the directory
                    // locked for later installs.
                    lock.unlock()
                }
            }
        }

        return executePackageManager(
            project,
            projectRoot,
            detectedManager,
            command,
            arguments,
            timeoutSeconds,
            outputTimeoutSeconds,
            outputSink,
            environmentOverrides,
        )
    }

    private fun executePackageManager(
        project: Project,
        projectRoot: Path,
        detectedManager: String?,
        command: NpmCommand,
        arguments: List<String>,
        timeoutSeconds: Long,
        outputTimeoutSeconds: Long,
        outputSink: ((String) -> Unit)?,
        environmentOverrides: Map<String, String>,
    ): Result {
        val prepared = NodeProcessCommandResolver.preparePackageManager(
            project,
            projectRoot,
            detectedManager,
            command,
            arguments,
            environmentOverrides,
        )
        // Non-local return: a resolver failure ends the call with exit code -1.
        prepared.failureMessage?.let { return Result(-1, it) }
        val result = ExternalProcessRunner.run(
            prepared.command,
            projectRoot,
            timeoutSeconds,
            outputTimeoutSeconds,
            outputSink = outputSink,
            environmentOverrides = prepared.environment,
            processStarter = prepared.processStarter,
        )
        // A timed-out run keeps the runner's exit code but loses its output.
        return Result(
            result.exitCode,
            if (result.timedOut) "Command timed out after $timeoutSeconds seconds." else result.output,
        )
    }
}
