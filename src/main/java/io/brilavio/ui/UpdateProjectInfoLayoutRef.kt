/*
 * No-argument callback that forwards to the panel's updateProjectInfoLayout.
 */
package io.brilavio.ui

internal class UpdateProjectInfoLayoutRef(
    private val panel: DependencyToolWindowPanel,
) : () -> Unit {
    override fun invoke() = panel.updateProjectInfoLayout()
}
