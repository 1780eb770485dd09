/*
 * Collects registry inventories by name and passes them to onBatch in groups. A flush happens when
 * batchSize entries pile up, or when a one-shot Swing timer fires intervalMillis after it was
 * idle-started. Every flush also calls onProgress, even with nothing pending.
 */
package io.brilavio.ui.state

import io.brilavio.services.NpmRegistryVersionsService
import javax.swing.Timer

internal class ConsumerRegistryUiBatcher(
    private val onBatch: (
        Map<String, NpmRegistryVersionsService.Inventory>
    ) -> Unit,
    private val onProgress: () -> Unit,
    private val intervalMillis: Int = 100,
    private val batchSize: Int = 100
) {
    private val pending = LinkedHashMap<String, NpmRegistryVersionsService.Inventory>()
    /**
     * Non-repeating, so it fires once per start, and requestProgress restarts it only when idle.
     */
    private val timer = Timer(intervalMillis) { flush() }.apply { isRepeats = false }

    fun put(name: String, inventory: NpmRegistryVersionsService.Inventory) {
        // A repeated name replaces the earlier inventory before the flush.
        pending[name] = inventory
        if (pending.size >= batchSize) {
            flush()
        } else {
            requestProgress()
        }
    }

    fun requestProgress() {
        if (!timer.isRunning) timer.start()
    }

    fun flush() {
        timer.stop()
        if (pending.isNotEmpty()) {
            val snapshot = pending.toMap()
            pending.clear()
            onBatch(snapshot)
        }
        onProgress()
    }

    fun clear() {
        timer.stop()
        pending.clear()
    }
}
