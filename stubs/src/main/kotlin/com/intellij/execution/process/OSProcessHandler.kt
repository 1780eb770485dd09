// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): watches a started process, reads its stdout and
// stderr on background threads and reports them and its end to ProcessListeners. Written from the plug-in's calls.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import com.intellij.util.io.BaseOutputReader
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

open class OSProcessHandler(
    val process: Process,
    /** The command line as text, for display. */
    val commandLine: String,
    val charset: Charset,
) {
    private val listeners = CopyOnWriteArrayList<ProcessListener>()
    private val started = AtomicBoolean()
    private val terminated = CountDownLatch(1)

    /** Null until the process has ended. */
    @Volatile
    var exitCode: Int? = null
        private set

    val isStartNotified: Boolean get() = started.get()
    val isProcessTerminated: Boolean get() = exitCode != null

    /** How stdout and stderr are read; subclasses choose other options. */
    protected open fun readerOptions(): BaseOutputReader.Options = BaseOutputReader.Options.BLOCKING

    fun addProcessListener(listener: ProcessListener) {
        listeners += listener
    }

    fun removeProcessListener(listener: ProcessListener) {
        listeners -= listener
    }

    /**
     * Reports the start, then reads the output until the process ends; processTerminated follows once the process has
     * ended and its output readers have finished.
     */
    fun startNotify() {
        if (!started.compareAndSet(false, true)) return
        listeners.forEach { it.startNotified(ProcessEvent(this)) }
        val options = readerOptions()
        val readers = listOf(
            BaseOutputReader(process.inputStream, charset, options, process, "stdout of $commandLine") {
                notifyTextAvailable(it, ProcessOutputTypes.STDOUT)
            },
            BaseOutputReader(process.errorStream, charset, options, process, "stderr of $commandLine") {
                notifyTextAvailable(it, ProcessOutputTypes.STDERR)
            },
        )
        thread(isDaemon = true, name = "Process waiter: $commandLine") {
            val code = awaitEnd(readers)
            exitCode = code
            listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode = code)) }
            terminated.countDown()
        }
    }

    private fun awaitEnd(readers: List<BaseOutputReader>): Int {
        while (true) {
            try {
                val code = process.waitFor()
                readers.forEach(BaseOutputReader::join)
                return code
            } catch (_: InterruptedException) {
            }
        }
    }

    fun notifyTextAvailable(text: String, outputType: Key<*>) {
        val event = ProcessEvent(this, text)
        listeners.forEach { it.onTextAvailable(event, outputType) }
    }

    /** Ends the process and the processes it started; the end is reported as usual. */
    fun destroyProcess() {
        process.descendants().forEach { it.destroy() }
        process.destroy()
    }

    /** Waits until the end has been reported. */
    fun waitFor(): Boolean {
        terminated.await()
        return true
    }

    /** Waits at most [timeoutInMilliseconds]; true when the end has been reported by then. */
    fun waitFor(timeoutInMilliseconds: Long): Boolean = try {
        terminated.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS)
    } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
        false
    }
}
