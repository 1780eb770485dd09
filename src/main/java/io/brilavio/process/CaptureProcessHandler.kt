/*
 * Process handler that reads the running process's output with non-blocking reader options instead
 * of the handler default.
 */
package io.brilavio.process

import com.intellij.execution.process.OSProcessHandler
import com.intellij.util.io.BaseOutputReader
import java.nio.charset.Charset

internal class CaptureProcessHandler(
    runningProcess: Process,
    commandLine: String,
    charset: Charset,
) : OSProcessHandler(runningProcess, commandLine, charset) {
    override fun readerOptions(): BaseOutputReader.Options = BaseOutputReader.Options.NON_BLOCKING
}
