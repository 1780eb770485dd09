/*
 * Two-argument callback that hands a key string and its registry inventory to
 * ConsumerRegistryUiBatcher.put, keeping the argument order.
 */
package io.brilavio.ui

import io.brilavio.services.NpmRegistryVersionsService
import io.brilavio.ui.state.ConsumerRegistryUiBatcher

internal class PutConsumerInventoryRef(
    private val batcher: ConsumerRegistryUiBatcher,
) : (String, NpmRegistryVersionsService.Inventory) -> Unit {
    override fun invoke(
        name: String,
        inventory: NpmRegistryVersionsService.Inventory,
    ) = batcher.put(name, inventory)
}
