/*
 * No-argument callback that forwards to the panel's toggleResultsView.
 */
package io.brilavio.ui

internal class ToggleResultsViewAction(
    private val panel: DependencyToolWindowPanel,
) : () -> Unit {
    override fun invoke() = panel.toggleResultsView()
}
