// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): facts about the operating system it runs on.
// Written from the plug-in's calls.
package com.intellij.openapi.util

object SystemInfo {
    @JvmField
    val isWindows: Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)
}
