// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): watches a started process, reads its stdout and
// stderr on background threads and reports them to ProcessListeners. Written from the plug-in's calls.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import com.intellij.util.io.BaseOutputReader
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

abstract class OSProcessHandler(
    private val process: Process,
    /** The command line as text, for display. */
    private val commandLine: String,
    private val charset: Charset,
) {
    private val listeners = CopyOnWriteArrayList<ProcessListener>()
    private val terminated = CountDownLatch(1)

    /** How stdout and stderr are read; the plug-in's handler chooses NON_BLOCKING, the way BaseOutputReader reads. */
    protected abstract fun readerOptions(): BaseOutputReader.Options

    fun addProcessListener(listener: ProcessListener) {
        listeners += listener
    }

    /** Reads the output until the process ends; the end counts as reported once its output readers have finished. */
    fun startNotify() {
        val readers = listOf(
            BaseOutputReader(process.inputStream, charset, process, "stdout of $commandLine") {
                notifyTextAvailable(it, ProcessOutputTypes.STDOUT)
            },
            BaseOutputReader(process.errorStream, charset, process, "stderr of $commandLine") {
                notifyTextAvailable(it, ProcessOutputTypes.STDERR)
            },
        )
        thread(isDaemon = true, name = "Process waiter: $commandLine") {
            awaitEnd(readers)
            terminated.countDown()
        }
    }

    private fun awaitEnd(readers: List<BaseOutputReader>) {
        while (true) {
            try {
                process.waitFor()
                readers.forEach(BaseOutputReader::join)
                return
            } catch (_: InterruptedException) {
            }
        }
    }

    private fun notifyTextAvailable(text: String, outputType: Key<*>) {
        val event = ProcessEvent(text)
        listeners.forEach { it.onTextAvailable(event, outputType) }
    }

    /** Ends the process and the processes it started; the end is reported as usual. */
    fun destroyProcess() {
        process.descendants().forEach { it.destroy() }
        process.destroy()
    }

    /** Waits at most [timeoutInMilliseconds]; true when the end has been reported by then. */
    fun waitFor(timeoutInMilliseconds: Long): Boolean = try {
        terminated.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS)
    } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
        false
    }
}
