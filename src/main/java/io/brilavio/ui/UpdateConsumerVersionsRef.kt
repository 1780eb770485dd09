/*
 * Two-argument callback that passes a list of matches and an update mode straight to the panel's
 * updateSelectedConsumerVersions, keeping their order.
 */
package io.brilavio.ui

import io.brilavio.model.DependencyMatch
import io.brilavio.services.actions.ConsumerUpdateMode

internal class UpdateConsumerVersionsRef(
    private val panel: DependencyToolWindowPanel,
) : (List<DependencyMatch>, ConsumerUpdateMode) -> Unit {
    override fun invoke(
        items: List<DependencyMatch>,
        mode: ConsumerUpdateMode,
    ) = panel.updateSelectedConsumerVersions(items, mode)
}
