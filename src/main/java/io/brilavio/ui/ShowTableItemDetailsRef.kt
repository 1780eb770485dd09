/*
 * Adapts the panel's showItemDetails into a function value that takes one dependency match.
 */
package io.brilavio.ui

import io.brilavio.model.DependencyMatch

internal class ShowTableItemDetailsRef(
    private val panel: DependencyToolWindowPanel,
) : (DependencyMatch) -> Unit {
    override fun invoke(item: DependencyMatch) = panel.showItemDetails(item)
}
