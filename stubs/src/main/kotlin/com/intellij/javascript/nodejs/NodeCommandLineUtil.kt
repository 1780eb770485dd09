// Stand-in for the IntelliJ Platform's Node.js support (hosting the plug-in): command-line helpers for Node.js.
// Written from the plug-in's calls.
package com.intellij.javascript.nodejs

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.util.EnvironmentUtil
import java.io.File

object NodeCommandLineUtil {
    /**
     * Puts the folder of a local [interpreter] first on PATH in [environment], so scripts started with
     * `#!/usr/bin/env node` find it; without PATH in the map, the IDE's PATH follows the folder.
     */
    @JvmStatic
    fun prependNodeDirToPATH(environment: MutableMap<String, String>, interpreter: NodeJsInterpreter) {
        val folder = NodeJsLocalInterpreter.tryCast(interpreter)?.let { File(it.interpreterSystemDependentPath).parent } ?: return
        val key = environment.keys.firstOrNull { it.equals("PATH", ignoreCase = true) } ?: "PATH"
        val current = environment[key] ?: EnvironmentUtil.getEnvironmentMap().entries
            .firstOrNull { it.key.equals("PATH", ignoreCase = true) }?.value
        environment[key] = if (current.isNullOrEmpty()) folder else folder + File.pathSeparator + current
    }
}
