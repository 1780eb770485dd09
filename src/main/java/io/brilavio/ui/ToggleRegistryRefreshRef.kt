/*
 * No-argument callback that forwards to the panel's toggleRegistryRefresh.
 */
package io.brilavio.ui

internal class ToggleRegistryRefreshRef(
    private val panel: DependencyToolWindowPanel,
) : () -> Unit {
    override fun invoke() = panel.toggleRegistryRefresh()
}
