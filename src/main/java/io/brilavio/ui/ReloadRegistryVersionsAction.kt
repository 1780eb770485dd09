/*
 * No-argument callback that forwards to the panel's reloadRegistryVersions.
 */
package io.brilavio.ui

internal class ReloadRegistryVersionsAction(
    private val panel: DependencyToolWindowPanel,
) : () -> Unit {
    override fun invoke() = panel.reloadRegistryVersions()
}
