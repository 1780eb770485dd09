/*
 * No-argument callback that forwards to the batcher's requestProgress.
 */
package io.brilavio.ui

import io.brilavio.ui.state.ConsumerRegistryUiBatcher

internal class RequestProgressRef(
    private val batcher: ConsumerRegistryUiBatcher,
) : () -> Unit {
    override fun invoke() = batcher.requestProgress()
}
