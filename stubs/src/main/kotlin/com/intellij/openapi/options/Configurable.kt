// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): settings pages (Configurable, ConfigurationException). Written from the plug-in's calls.
package com.intellij.openapi.options

import javax.swing.JComponent

/**
 * A settings page. The settings dialog calls createComponent once per opening, isModified to
 * enable Apply, apply on Apply/OK (a ConfigurationException keeps the dialog open and is shown),
 * and disposeUIResources when the dialog closes.
 */
interface Configurable {
    fun getDisplayName(): String

    fun createComponent(): JComponent?

    fun isModified(): Boolean

    @Throws(ConfigurationException::class)
    fun apply()

    fun reset() = Unit

    fun disposeUIResources() = Unit
}

/** Rejected settings input: [message] is shown under [title]. */
class ConfigurationException @JvmOverloads constructor(
    message: String?,
    val title: String = DEFAULT_TITLE,
) : Exception(message) {
    companion object {
        const val DEFAULT_TITLE = "Cannot Save Settings"
    }
}
