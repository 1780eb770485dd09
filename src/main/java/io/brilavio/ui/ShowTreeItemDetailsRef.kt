/*
 * Wraps the panel's showItemDetails as a function taking one dependency match and forwarding it
 * unchanged.
 */
package io.brilavio.ui

import io.brilavio.model.DependencyMatch

internal class ShowTreeItemDetailsRef(
    private val panel: DependencyToolWindowPanel,
) : (DependencyMatch) -> Unit {
    override fun invoke(item: DependencyMatch) = panel.showItemDetails(item)
}
