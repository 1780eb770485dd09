// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): opening an address in the browser. The stand-in
// prints the address it would open. Written from the plug-in's calls.
package com.intellij.ide

object BrowserUtil {
    @JvmStatic
    fun browse(url: String) {
        println("Open in browser: $url")
    }
}
