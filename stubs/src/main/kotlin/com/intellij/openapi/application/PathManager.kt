// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the IDE's own folders. The system folder (caches)
// is the idea.system.path property if set, else .cache/dependency-radar-host/system under the user's home.
// Written from the plug-in's calls.
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
    @JvmStatic
    fun getSystemPath(): String =
        System.getProperty("idea.system.path")
            ?: Path.of(System.getenv("HOME") ?: System.getProperty("user.home"), ".cache", "dependency-radar-host", "system").toString()
}
