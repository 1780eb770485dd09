/*
 * Collects process output into a shared buffer under a caller-supplied lock and mirrors each chunk
 * to an optional sink.
 */
package io.brilavio.process

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.util.Key

internal class CaptureProcessListener(
    private val outputLock: Any,
    private val captured: ProcessOutputBuffer,
    private val outputSink: ((String) -> Unit)?,
) : ProcessListener {
    override fun onTextAvailable(
        event: ProcessEvent,
        outputType: Key<*>,
    ) {
        // System messages are skipped, so only the process's own output is kept.
        if (outputType == ProcessOutputTypes.SYSTEM) return
        val text = event.text
        // Only the append holds the lock, so the sink runs unlocked.
        synchronized(outputLock) { captured.append(text) }
        // Failures of the sink must not interrupt output capture.
        runCatching { outputSink?.invoke(text) }
    }
}
