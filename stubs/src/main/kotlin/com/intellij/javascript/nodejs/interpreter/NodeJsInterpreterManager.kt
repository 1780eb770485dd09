// Stand-in for the IntelliJ Platform's Node.js support (hosting the plug-in): the project's Node.js interpreter. The
// stand-in has no interpreter settings, so every project uses `node` from PATH. Written from the plug-in's calls.
package com.intellij.javascript.nodejs.interpreter

import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType
import com.intellij.openapi.project.Project

/** A Node.js runtime that can run commands. */
interface NodeJsInterpreter

/** A reference to an interpreter as the settings keep it. */
class NodeJsInterpreterRef internal constructor()

class NodeJsInterpreterManager private constructor() {
    /** The reference the project's settings hold: node from PATH. */
    val interpreterRef: NodeJsInterpreterRef get() = NodeJsLocalInterpreterType.NODE_FROM_PATH_REF

    /** The interpreter the reference points at, or null when no `node` is on PATH. */
    val interpreter: NodeJsInterpreter?
        get() = NodeJsLocalInterpreterType.findOnPath("node")?.let(::NodeJsLocalInterpreter)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): NodeJsInterpreterManager = NodeJsInterpreterManager()
    }
}
