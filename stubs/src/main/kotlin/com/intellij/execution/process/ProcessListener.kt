// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): what a process handler reports to its listeners.
// Written from the plug-in's calls.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

interface ProcessListener {
    /** A piece of output; [outputType] is one of the ProcessOutputTypes keys. */
    fun onTextAvailable(event: ProcessEvent, outputType: Key<*>)
}

class ProcessEvent(val text: String)

object ProcessOutputTypes {
    @JvmField
    val STDOUT: Key<Any> = Key()

    @JvmField
    val STDERR: Key<Any> = Key()

    /** Messages of the handler itself rather than of the process. */
    @JvmField
    val SYSTEM: Key<Any> = Key()
}
