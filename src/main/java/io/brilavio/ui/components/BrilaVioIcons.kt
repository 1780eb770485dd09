/*
 * Defines the icon set used by the dependency radar UI, loaded once as SVG resources through
 * IconLoader relative to this object's class. The auto-install entries cover that feature's
 * general icon and its states (enabled, disabled, inactive, waiting, running, paused). The npm
 * pair marks whether npm is available.
 */
package io.brilavio.ui.components

import com.intellij.openapi.util.IconLoader

object BrilaVioIcons {
    /**
     * Each path starts with a slash, so it is resolved from the resource root rather than from
     * this package.
     */
    val publish = IconLoader.getIcon("/icons/publish.svg", BrilaVioIcons::class.java)
    val recursivePublish = IconLoader.getIcon(
        "/icons/recursivePublish.svg",
        BrilaVioIcons::class.java
    )
    val updateRegistry = IconLoader.getIcon(
        "/icons/updateRegistry.svg",
        BrilaVioIcons::class.java
    )
    val autoInstall = IconLoader.getIcon("/icons/autoInstall.svg", BrilaVioIcons::class.java)
    val autoInstallDisabled = IconLoader.getIcon(
        "/icons/autoInstallDisabled.svg",
        BrilaVioIcons::class.java
    )
    /**
     * The state icons are separate constants, so callers choose one per state instead of changing
     * a single icon.
     */
    val autoInstallEnabled = IconLoader.getIcon(
        "/icons/autoInstallEnabled.svg",
        BrilaVioIcons::class.java
    )
    val autoInstallInactive = IconLoader.getIcon(
        "/icons/autoInstallInactive.svg",
        BrilaVioIcons::class.java
    )
    val autoInstallWaiting = IconLoader.getIcon(
        "/icons/autoInstallWaiting.svg",
        BrilaVioIcons::class.java
    )
    val autoInstallRunning = IconLoader.getIcon(
        "/icons/autoInstallRunning.svg",
        BrilaVioIcons::class.java
    )
    val autoInstallPaused = IconLoader.getIcon(
        "/icons/autoInstallPaused.svg",
        BrilaVioIcons::class.java
    )
    /**
     * The two npm icons are meant to be swapped by availability.
     */
    val npmUnavailable = IconLoader.getIcon(
        "/icons/npmUnavailable.svg",
        BrilaVioIcons::class.java
    )
    val npmAvailable = IconLoader.getIcon("/icons/npmAvailable.svg", BrilaVioIcons::class.java)
}
