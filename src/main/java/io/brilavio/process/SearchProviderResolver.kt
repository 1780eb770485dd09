/*
 * Turns a configured search tool into a command name. "auto", ignoring case and surrounding
 * spaces, maps to a default computed once: findstr on Windows, otherwise rg or grep if available,
 * otherwise rg.
 */
package io.brilavio.process

import com.intellij.openapi.util.SystemInfo

class SearchProviderResolver(
    private val windows: Boolean = SystemInfo.isWindows,
    private val available: (String) -> Boolean = CommandAvailability::isAvailable,
) {

    private val automatic: String by lazy {
        when {
            windows -> "findstr"
            available("rg") -> "rg"
            available("grep") -> "grep"
            else -> "rg"
        }
    }

    fun resolve(configured: String): String =
        if (configured.trim().equals("auto", ignoreCase = true)) automatic else configured
}
