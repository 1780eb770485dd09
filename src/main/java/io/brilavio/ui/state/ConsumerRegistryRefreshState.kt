/*
 * Tracks a batch refresh of registry entries by name. reset loads the names, complete removes them
 * as results arrive, and stop and resume pause the run. reset, stop and resume each bump token,
 * which callers capture before starting work.
 */
package io.brilavio.ui.state

internal class ConsumerRegistryRefreshState {
    private val remaining = linkedSetOf<String>()

    // Bumped on every reset/stop/resume so that completions from an older run are rejected by [complete].
    var token: Long = 0
        private set

    var total: Int = 0
        private set

    var paused: Boolean = false
        private set

    var force: Boolean = false
        private set

    val pending: List<String>
        get() = remaining.toList()

    val completed: Int
        get() = total - remaining.size

    val running: Boolean
        get() = remaining.isNotEmpty() && !paused

    fun reset(
        names: Collection<String> = emptyList(),
        force: Boolean = false
    ) {
        token++
        remaining.clear()
        remaining.addAll(names)
        total = remaining.size
        paused = false
        this.force = force
    }

    fun stop() {
        if (!running) return
        token++
        paused = true
    }

    fun resume() {
        if (!paused) return
        token++
        paused = false
    }

    fun complete(candidate: Long, name: String): Boolean {
        // A stale token, a paused run or an already removed name all return false, so a duplicate
        // result counts once.
        return candidate == token && running && remaining.remove(name)
    }

    /**
     * Skips the token and pause checks, and emptying the set clears paused.
     */
    fun completeSelected(name: String): Boolean {
        val completed = remaining.remove(name)
        if (completed && remaining.isEmpty()) paused = false
        return completed
    }
}
