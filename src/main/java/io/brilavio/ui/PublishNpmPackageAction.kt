/*
 * No-argument callback that forwards to the panel's publishNpmPackage.
 */
package io.brilavio.ui

internal class PublishNpmPackageAction(
    private val panel: DependencyToolWindowPanel,
) : () -> Unit {
    override fun invoke() = panel.publishNpmPackage()
}
