/*
 * Turns a bare command name into an absolute executable path by searching PATH in the supplied
 * environment. It leaves the command untouched when the name is already a path, PATH is absent, or
 * nothing matches.
 */
package io.brilavio.process

import com.intellij.openapi.util.SystemInfo
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

object ExecutableResolver {
    fun resolve(command: List<String>, environment: Map<String, String>): List<String> {
        val executable = command.firstOrNull() ?: return command
        if (executable.isAbsoluteOrExplicitPath()) return command

        // Matched case-insensitively so Windows keys such as Path are found.
        val pathValue = environment.entries.firstOrNull { it.key.equals("PATH", ignoreCase = true) }?.value
            ?: return command
        val executableNames = executableNames(executable, environment)
        // Directories are searched in PATH order, and every candidate name is tried in one
        // directory before moving to the next. The lazy sequence stops at the first regular file,
        // which on non-Windows must also be executable.
        val resolvedExecutable =
            pathValue
                .split(File.pathSeparatorChar)
                .filter { it.isNotBlank() }
                .asSequence()
                .flatMap { entry -> executableNames.asSequence().map { name -> Path.of(entry, name) } }
                .firstOrNull { path ->
                    Files.isRegularFile(path) && (SystemInfo.isWindows || Files.isExecutable(path))
                } ?: return command

        // Only the executable is replaced, e.g. [node, -v] becomes [/usr/bin/node, -v].
        return listOf(resolvedExecutable.toString()) + command.drop(1)
    }

    // On Windows each PATHEXT extension (or the usual defaults) is tried; the bare name is tried
    // first only when it already ends with one of them, as a file without one cannot be launched.
    private fun executableNames(executable: String, environment: Map<String, String>): List<String> {
        if (!SystemInfo.isWindows) return listOf(executable)
        val pathExtensions =
            environment.entries
                .firstOrNull { it.key.equals("PATHEXT", ignoreCase = true) }
                ?.value
                ?.split(';')
                ?.filter { it.isNotBlank() }
                ?.takeIf { it.isNotEmpty() }
                ?: listOf(".COM", ".EXE", ".BAT", ".CMD")
        val names = pathExtensions.map { "$executable$it" }
        return if (pathExtensions.any { executable.endsWith(it, ignoreCase = true) }) listOf(executable) + names else names
    }

    private fun String.isAbsoluteOrExplicitPath(): Boolean =
        Path.of(this).isAbsolute || contains('/') || contains('\\')
}
