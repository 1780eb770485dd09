/*
 * Runs git with -C set to the project root through ExternalProcessRunner, then folds a timeout or
 * blank output into one message, so callers only read exitCode, isSuccess and output.
 */
package io.brilavio.services.git

import io.brilavio.process.ExternalProcessRunner
import java.nio.file.Path

/**
 * Runs Git commands against a project root and reduces the result to an exit code and a message.
 */
object GitCommandRunner {
    data class Result(val exitCode: Int, val output: String) {
        val isSuccess: Boolean get() = exitCode == 0
    }

    fun run(projectRoot: Path, arguments: List<String>): Result {
        val process = ExternalProcessRunner.run(
            command = listOf("git", "-C", projectRoot.toString()) + arguments,
            workingDirectory = projectRoot,
            timeoutSeconds = 30,
            drainTimeoutSeconds = 5,
        )
        val code = process.exitCode
        val text = process.output
        // A timeout message replaces any captured text. Blank output with exit code -1 gets a
        // generic message. Any other blank result, including success, keeps an empty message.
        val result = when {
            process.timedOut -> "Git command timed out."
            text.isNotBlank() -> text
            process.exitCode == -1 -> "Unknown Git error"
            else -> ""
        }
        return Result(code, result)
    }
}
