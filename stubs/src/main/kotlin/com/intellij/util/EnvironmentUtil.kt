// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the environment the IDE was started with.
// Written from the plug-in's calls.
package com.intellij.util

object EnvironmentUtil {
    @JvmStatic
    fun getEnvironmentMap(): Map<String, String> = System.getenv()
}
