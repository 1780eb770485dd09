/*
 * Stacks status banners vertically, one per channel id, with the highest priority on top. channel
 * returns the existing banner or creates a hidden one, then rebuilds the child order.
 */
package io.brilavio.ui.components

import javax.swing.BoxLayout
import javax.swing.JPanel

/**
 * Keeps tool-window hints in one region, ordered by channel priority, so different hint
 * channels can coexist in a stable order.
 */
class ToolWindowHints : JPanel() {
    private val channels = linkedMapOf<String, Pair<Int, StatusBanner>>()

    init {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }

    /**
     * A repeated id returns the first banner and ignores the new priority. The sort is stable, so
     * equal priorities keep their creation order.
     */
    fun channel(id: String, priority: Int): StatusBanner =
        channels[id]?.second ?: StatusBanner().apply {
            isVisible = false
            alignmentX = LEFT_ALIGNMENT
        }.also { banner ->
            channels[id] = priority to banner
            removeAll()
            channels.values.sortedByDescending { it.first }.forEach { add(it.second) }
            revalidate()
        }
}
