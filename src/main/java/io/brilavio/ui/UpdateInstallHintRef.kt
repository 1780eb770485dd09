/*
 * No-argument callback that forwards to the panel's updateInstallHint.
 */
package io.brilavio.ui

internal class UpdateInstallHintRef(
    private val panel: DependencyToolWindowPanel,
) : () -> Unit {
    override fun invoke() = panel.updateInstallHint()
}
