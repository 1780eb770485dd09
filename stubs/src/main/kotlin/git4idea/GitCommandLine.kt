// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): runs the `git` command line for the Git stand-in parts.
package git4idea

import java.nio.file.Path
import kotlin.concurrent.thread

/** The outcome of one `git` run: exit code and its output, trimmed. */
internal class GitResult(val exitCode: Int, val output: String, val error: String) {
    val success: Boolean get() = exitCode == 0

    /** Git's own message for a failure, without its "fatal: "/"error: " prefix. */
    val message: String
        get() = error.lineSequence().map { it.removePrefix("fatal: ").removePrefix("error: ").trim() }
            .filter(String::isNotEmpty).joinToString("\n").ifEmpty { output.ifEmpty { "git exited with code $exitCode" } }
}

internal object GitCommandLine {
    /** Runs `git [arguments]` in [directory] and waits for it; a missing `git` gives a failed result. */
    fun run(directory: Path, vararg arguments: String): GitResult {
        val process = try {
            ProcessBuilder(listOf("git") + arguments)
                .directory(directory.toFile())
                .apply {
                    environment()["GIT_TERMINAL_PROMPT"] = "0"
                    environment()["LC_ALL"] = "C"
                }
                .start()
        } catch (error: Exception) {
            return GitResult(-1, "", "Cannot run git: ${error.message}")
        }
        process.outputStream.close()
        var error = ""
        val errorReader = thread(isDaemon = true, name = "git stderr") {
            error = process.errorStream.bufferedReader().readText()
        }
        val output = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()
        errorReader.join()
        return GitResult(exitCode, output.trim(), error.trim())
    }
}
