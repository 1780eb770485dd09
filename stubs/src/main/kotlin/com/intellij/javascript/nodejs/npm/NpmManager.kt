// Stand-in for the IntelliJ Platform's Node.js support (hosting the plug-in): the project's package manager. The
// stand-in has no package-manager settings, so it is npm: the one beside the interpreter, else the one on PATH.
// Written from the plug-in's calls.
package com.intellij.javascript.nodejs.npm

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.javascript.nodejs.util.NodePackageRef
import com.intellij.openapi.project.Project
import java.io.File

class NpmManager private constructor(private val project: Project) {
    /** The package the project uses, as a path, or the bare name "npm" when none is found. */
    val packageRef: NodePackageRef
        get() = NodePackageRef(getPackage(NodeJsInterpreterManager.getInstance(project).interpreter)?.systemDependentPath ?: "npm")

    /** npm in the folder of a local [interpreter], else npm on PATH, else null. */
    fun getPackage(interpreter: NodeJsInterpreter?): NodePackage? {
        val beside = NodeJsLocalInterpreter.tryCast(interpreter)?.let { File(it.interpreterSystemDependentPath).parentFile }
            ?.let { NodeJsLocalInterpreterType.findIn(it.toPath(), "npm") }
        return (beside ?: NodeJsLocalInterpreterType.findOnPath("npm"))?.let(::NodePackage)
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): NpmManager = NpmManager(project)
    }
}
