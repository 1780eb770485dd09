/*
 * Callback that passes a map of registry inventories, keyed by string, unchanged to the panel's
 * applyConsumerInventories.
 */
package io.brilavio.ui

import io.brilavio.services.NpmRegistryVersionsService

internal class ApplyConsumerInventoriesRef(
    private val panel: DependencyToolWindowPanel,
) : (Map<String, NpmRegistryVersionsService.Inventory>) -> Unit {
    override fun invoke(inventories: Map<String, NpmRegistryVersionsService.Inventory>) =
        panel.applyConsumerInventories(inventories)
}
