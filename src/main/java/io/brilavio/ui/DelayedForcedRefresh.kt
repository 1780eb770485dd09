/*
 * Waits 400 milliseconds, then asks the panel for a forced refresh.
 */
package io.brilavio.ui

import kotlinx.coroutines.delay

internal suspend fun DependencyToolWindowPanel.delayedForcedRefresh() {
    delay(400)
    refresh(
        force = true,
    )
}
