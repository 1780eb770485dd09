/*
 * Tracks running actions so that no project path is used by two actions at once and a non-parallel
 * action runs alone. Each start that returns true must be matched by a finish with the same paths
 * and parallel flag, or those paths stay busy and later starts are refused.
 */
package io.brilavio.ui.state

import java.nio.file.Path

internal class ActionExecutionState {
    val busyProjectPaths: MutableSet<Path> = mutableSetOf()
    val pendingPartialRefreshPaths: MutableSet<Path> = mutableSetOf()
    var runningActionCount: Int = 0
        private set
    var exclusiveActionRunning: Boolean = false
        private set

    fun canStart(parallel: Boolean): Boolean {
        return !exclusiveActionRunning && (parallel || runningActionCount == 0)
    }

    fun start(paths: Set<Path>, parallel: Boolean): Boolean {
        if (paths.isEmpty() || paths.any(busyProjectPaths::contains) || !canStart(parallel)) {
            return false
        }

        busyProjectPaths.addAll(paths)
        runningActionCount++
        if (!parallel) {
            exclusiveActionRunning = true
        }
        return true
    }

    fun finish(paths: Set<Path>, parallel: Boolean) {
        busyProjectPaths.removeAll(paths)
        // Clamped at zero so an unmatched finish cannot make the count negative.
        runningActionCount = (runningActionCount - 1).coerceAtLeast(0)
        if (!parallel) {
            exclusiveActionRunning = false
        }
    }
}
