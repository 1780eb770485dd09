/*
 * Picks a details panel height, preferring a user-set height.
 */
package io.brilavio.ui.paths

object DetailsHeightPolicy { fun height(available: Int, header: Int, content: Int, userHeight: Int, enlarged: Boolean = false): Int {
        if (available <= 0) return 0
        if (userHeight > 0) return userHeight.coerceIn(header.coerceAtMost(available), available)
        val natural = header.toLong() + content.coerceAtLeast(0)
        val preferred = natural * if (enlarged) 3 else 1
        // Natural height is capped at a third of the space, or tripled and capped at three
        // quarters when enlarged.
        val maximum = if (enlarged) available.toLong() * 3 / 4 else available.toLong() / 3
        return preferred.coerceIn(0, maximum).toInt()
    }}
