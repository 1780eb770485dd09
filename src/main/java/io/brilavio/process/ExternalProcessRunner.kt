/*
 * Runs one external command in a working directory and waits for it with an overall timeout. The
 * process is watched by a CaptureProcessHandler, whose CaptureProcessListener collects stdout and
 * stderr into one ProcessOutputBuffer and mirrors each chunk to an optional sink. Once the process
 * has ended, or has been stopped after the timeout or an interrupt, the drain timeout bounds the
 * wait for the rest of its output. The output can have credentials masked before it is returned.
 */
package io.brilavio.process

import com.intellij.execution.configurations.GeneralCommandLine
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.concurrent.TimeUnit

object ExternalProcessRunner {
    /** The newest output characters that are kept; older output is dropped with a notice. */
    private const val MAX_OUTPUT_CHARACTERS = 1_000_000

    /** exitCode is -1 when the process never started or could not be stopped. */
    data class Result(val exitCode: Int, val output: String, val timedOut: Boolean) {
        val isSuccess: Boolean get() = exitCode == 0 && !timedOut
    }

    /**
     * Starts [command] in [workingDirectory], or the process that [processStarter] returns, and
     * waits up to [timeoutSeconds] for it to end; after that, and on an interrupt of the calling
     * thread, the process is destroyed. [drainTimeoutSeconds] is the grace period for collecting
     * the remaining output once the process has ended. The interrupt flag stays set for the
     * caller.
     */
    fun run(
        command: List<String>,
        workingDirectory: Path,
        timeoutSeconds: Long,
        drainTimeoutSeconds: Long,
        sanitizeForCredentials: Boolean = true,
        outputSink: ((String) -> Unit)? = null,
        environmentOverrides: Map<String, String> = emptyMap(),
        processStarter: (() -> Process)? = null,
    ): Result {
        val clean: (String) -> String =
            if (sanitizeForCredentials) { text -> sanitize(text, environmentOverrides) } else { text -> text }
        val process = try {
            processStarter?.invoke()
                ?: GeneralCommandLine(command)
                    .withWorkingDirectory(workingDirectory)
                    .withRedirectErrorStream(true)
                    .withEnvironment(environmentOverrides)
                    .createProcess()
        } catch (error: Exception) {
            return Result(-1, clean(error.message ?: error.toString()), false)
        }

        val outputLock = Any()
        val captured = ProcessOutputBuffer(MAX_OUTPUT_CHARACTERS)
        val sink = outputSink?.let { target -> { text: String -> target(clean(text)) } }
        val handler = CaptureProcessHandler(process, command.joinToString(" "), StandardCharsets.UTF_8)
        handler.addProcessListener(CaptureProcessListener(outputLock, captured, sink))
        handler.startNotify()

        var timedOut = false
        var interrupted = false
        try {
            timedOut = !process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            interrupted = true
        }
        if (timedOut || interrupted) stop(handler, process, drainTimeoutSeconds)
        // The handler reports the end once its readers have handed on the remaining output.
        handler.waitFor(TimeUnit.SECONDS.toMillis(drainTimeoutSeconds))
        if (interrupted) Thread.currentThread().interrupt()

        val exitCode = if (process.isAlive) -1 else process.exitValue()
        val output = synchronized(outputLock) { captured.content() }
        return Result(exitCode, clean(output), timedOut)
    }

    /** Destroys the process and its children, forcibly when they have not ended within the drain timeout. */
    private fun stop(
        handler: CaptureProcessHandler,
        process: Process,
        drainTimeoutSeconds: Long,
    ) {
        handler.destroyProcess()
        val ended = try {
            process.waitFor(drainTimeoutSeconds, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
        if (!ended) {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }
    }

    /**
     * Masks the values of secret-looking environment overrides, user:password in URLs, npm
     * authentication settings, authorization headers and npm access tokens.
     */
    private fun sanitize(text: String, environment: Map<String, String>): String {
        val secrets = environment
            .filterKeys { key -> SECRET_NAMES.any { key.contains(it, ignoreCase = true) } }
            .values
            .filter { it.length >= MIN_SECRET_LENGTH }
        val masked = secrets.fold(text) { current, secret -> current.replace(secret, MASK) }
        return CREDENTIAL_PATTERNS.fold(masked) { current, (pattern, replacement) -> pattern.replace(current, replacement) }
    }

    private const val MASK = "***"
    private const val MIN_SECRET_LENGTH = 4
    private val SECRET_NAMES = listOf("TOKEN", "AUTH", "PASSWORD", "SECRET")

    private val CREDENTIAL_PATTERNS = listOf(
        // https://user:secret@host/ becomes https://***@host/.
        Regex("(?<=://)[^/\\s:@]+:[^/\\s@]+@") to "$MASK@",
        // .npmrc settings such as //host/:_authToken=secret.
        Regex("(?i)(_authToken|_auth|_password)(\\s*[=:]\\s*)\\S+") to "$1$2$MASK",
        Regex("(?i)(authorization\\s*[=:]\\s*(?:bearer|basic)\\s+)\\S+") to "$1$MASK",
        Regex("\\bnpm_[A-Za-z0-9]{36}\\b") to "npm_$MASK",
    )
}
