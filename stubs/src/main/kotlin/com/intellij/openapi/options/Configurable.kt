// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): settings pages (Configurable, ConfigurationException). Written from the plug-in's calls.
package com.intellij.openapi.options

import javax.swing.JComponent

/**
 * A settings page. The settings dialog calls createComponent once per opening, isModified to
 * enable Apply, apply on Apply/OK (a ConfigurationException keeps the dialog open and is shown),
 * and disposeUIResources when the dialog closes; the plug-in's pages call reset themselves.
 */
interface Configurable {
    fun getDisplayName(): String

    fun createComponent(): JComponent?

    fun isModified(): Boolean

    @Throws(ConfigurationException::class)
    fun apply()

    fun reset()

    fun disposeUIResources()
}

/** Rejected settings input: [message] is shown under [title]. */
class ConfigurationException(message: String?, val title: String = "Cannot Save Settings") : Exception(message)
