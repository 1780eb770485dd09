// Stand-in for the IntelliJ Platform's Node.js support (hosting the plug-in): a Node.js executable on this machine and
// the lookup of executables on PATH. Written from the plug-in's calls.
package com.intellij.javascript.nodejs.interpreter.local

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.EnvironmentUtil
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class NodeJsLocalInterpreter(
    /** The executable's path in the form of this system. */
    val interpreterSystemDependentPath: String,
) : NodeJsInterpreter {
    companion object {
        /** The interpreter itself when it is local, else null. */
        @JvmStatic
        fun tryCast(interpreter: NodeJsInterpreter?): NodeJsLocalInterpreter? = interpreter as? NodeJsLocalInterpreter
    }
}

object NodeJsLocalInterpreterType {
    /** The reference meaning "whatever `node` PATH finds". */
    @JvmField
    val NODE_FROM_PATH_REF = NodeJsInterpreterRef()

    @JvmStatic
    fun isNodeFromPathRef(reference: NodeJsInterpreterRef?): Boolean = reference == NODE_FROM_PATH_REF

    /** The first executable named [name] in the folders of PATH (on Windows also with .exe/.cmd), or null. */
    internal fun findOnPath(name: String): String? {
        val environment = EnvironmentUtil.getEnvironmentMap()
        val path = environment["PATH"] ?: environment.entries.firstOrNull { it.key.equals("PATH", ignoreCase = true) }?.value
        return path.orEmpty().split(File.pathSeparatorChar).filter(String::isNotBlank).firstNotNullOfOrNull { folder ->
            findIn(Path.of(folder), name)
        }
    }

    /** The executable named [name] in [folder] (on Windows also with .exe/.cmd), or null. */
    internal fun findIn(folder: Path, name: String): String? {
        val names = if (SystemInfo.isWindows) listOf("$name.exe", "$name.cmd", name) else listOf(name)
        return names.map { runCatching { folder.resolve(it) }.getOrNull() }
            .firstOrNull { it != null && Files.isRegularFile(it) && Files.isExecutable(it) }
            ?.toString()
    }
}
