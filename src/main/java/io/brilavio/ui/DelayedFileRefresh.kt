/*
 * Waits 400 milliseconds, then calls the panel's refresh with its default arguments.
 */
package io.brilavio.ui

import kotlinx.coroutines.delay

internal suspend fun DependencyToolWindowPanel.delayedFileRefresh() {
    delay(400)
    refresh()
}
