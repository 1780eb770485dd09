/*
 * No-argument callback that forwards to the panel's updateConsumerRegistryProgress.
 */
package io.brilavio.ui

internal class UpdateConsumerRegistryProgressRef(
    private val panel: DependencyToolWindowPanel,
) : () -> Unit {
    override fun invoke() = panel.updateConsumerRegistryProgress()
}
