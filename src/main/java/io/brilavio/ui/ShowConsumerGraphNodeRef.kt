/*
 * String-argument callback that forwards to the panel's showConsumerGraphNode.
 */
package io.brilavio.ui

internal class ShowConsumerGraphNodeRef(
    private val panel: DependencyToolWindowPanel,
) : (String) -> Unit {
    override fun invoke(nodeId: String) = panel.showConsumerGraphNode(nodeId)
}
