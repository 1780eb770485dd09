/*
 * No-argument callback that forwards to the panel's chooseRecursivePublicationProjects.
 */
package io.brilavio.ui

internal class ChooseRecursivePublicationProjectsAction(
    private val panel: DependencyToolWindowPanel,
) : () -> Unit {
    override fun invoke() = panel.chooseRecursivePublicationProjects()
}
