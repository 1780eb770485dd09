/*
 * No-argument callback that forwards to the panel's confirmLargeScan.
 */
package io.brilavio.ui

internal class ConfirmLargeScanRef(
    private val panel: DependencyToolWindowPanel,
) : () -> Unit {
    override fun invoke() = panel.confirmLargeScan()
}
