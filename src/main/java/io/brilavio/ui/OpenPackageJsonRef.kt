/*
 * Boolean-argument callback that forwards to the panel's openCurrentPackageJson.
 */
package io.brilavio.ui

internal class OpenPackageJsonRef(
    private val panel: DependencyToolWindowPanel,
) : (Boolean) -> Unit {
    override fun invoke(selectVersion: Boolean) = panel.openCurrentPackageJson(selectVersion)
}
