/*
 * Builds the publish invocation for a package manager. It uses either a user-supplied command line
 * with ${tag} and ${packageManager} placeholders filled in, or a built-in publish command chosen
 * by manager name and Yarn major version. displayText turns either kind of PublishCommand back
 * into one shell-quoted line for display.
 */
package io.brilavio.services

import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand
import com.intellij.util.execution.ParametersListUtil

object PackageManagerCommandFactory {

    fun publish(
        manager: String,
        managerVersion: String?,
        tag: String,
        customCommand: String = "",
    ): PublishCommand? {
        if (customCommand.isNotBlank()) {
            // Any non-blank custom command takes priority. Its parsed arguments are kept only if
            // the first one, the executable, is still non-blank after substitution; otherwise the
            // result is null.
            return ParametersListUtil.parse(customCommand)
                .map { argument ->
                    argument
                        .replace("\${tag}", tag)
                        .replace("\${packageManager}", manager)
                }
                .takeIf { it.firstOrNull()?.isNotBlank() == true }
                ?.let(::CustomCommand)
        }

        return when {
            // Every manager other than yarn, matched case-insensitively, gets the plain publish
            // command.
            !manager.equals("yarn", ignoreCase = true) -> {
                Command(
                    command = NpmCommand.PUBLISH,
                    arguments = listOf("--tag", tag),
                )
            }

            // For example, managerVersion "3.6.1" gives major version 3, so the NPM command is
            // used with publish as its first argument.
            managerVersion?.substringBefore('.')?.toIntOrNull()?.let { majorVersion ->
                majorVersion >= 2
            } == true -> {
                Command(
                    command = NpmCommand.NPM,
                    arguments = listOf("publish", "--tag", tag),
                )
            }

            // Yarn 1.x; an unparseable version yields no command
            managerVersion?.substringBefore('.')?.toIntOrNull() != null -> {
                Command(
                    command = NpmCommand.PUBLISH,
                    arguments = listOf("--non-interactive", "--tag", tag),
                )
            }

            else -> null
        }
    }

    fun displayText(command: PublishCommand, manager: String): String {
        val args = when (command) {
            is Command -> {
                // Built-in commands are shown as the manager name, then the command's CLI option
                // for that manager, then the arguments.
                listOf(
                    manager,
                    command.command.getCliOption(manager.equals("yarn", ignoreCase = true)),
                ) + command.arguments
            }

            is CustomCommand -> command.commandLine
        }

        return ParametersListUtil.join(args)
    }

    data class Command(
        val command: NpmCommand,
        val arguments: List<String>,
    ) : PublishCommand

    data class CustomCommand(val commandLine: List<String>) : PublishCommand

    sealed interface PublishCommand
}
