// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): what a process handler reports to its listeners.
// Written from the plug-in's calls.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

interface ProcessListener {
    fun startNotified(event: ProcessEvent) {}

    /** A piece of output; [outputType] is one of the ProcessOutputTypes keys. */
    fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}

    /** The process has ended and all its output has been reported; event.exitCode holds its exit code. */
    fun processTerminated(event: ProcessEvent) {}
}

class ProcessEvent(
    val processHandler: OSProcessHandler,
    val text: String = "",
    val exitCode: Int = 0,
)

object ProcessOutputTypes {
    @JvmField
    val STDOUT: Key<Any> = Key("stdout")

    @JvmField
    val STDERR: Key<Any> = Key("stderr")

    /** Messages of the handler itself rather than of the process. */
    @JvmField
    val SYSTEM: Key<Any> = Key("system")
}
