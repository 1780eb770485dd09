/*
 * Reports a command as available when the platform lookup (where, or command -v in a login shell)
 * exits successfully.
 */
package io.brilavio.process

import com.intellij.openapi.util.SystemInfo
import java.nio.file.Path

object CommandAvailability {
    fun isAvailable(command: String): Boolean {
        val lookupCommand =
            if (SystemInfo.isWindows) {
                listOf("where", command)
            } else {
                listOf("sh", "-lc", "command -v ${shellQuote(command)}")
            }
        val workingDirectory = Path.of(System.getProperty("user.dir"))
        return ExternalProcessRunner.run(
                lookupCommand,
                workingDirectory,
                5,
                1,
            )
            .isSuccess
    }

    /**
     * Wraps the value in single quotes and turns each embedded ' into '\'', so a name like it's
     * stays one literal word.
     */
    private fun shellQuote(value: String): String = "'${value.replace("'", "'\\''")}'"
}
