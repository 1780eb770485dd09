/*
 * Hands out generation numbers so that only the newest refresh counts. beginRefresh cancels the
 * previous job and passes the incremented value to the job factory, and dispose bumps the value so
 * every running job's number goes stale.
 */
package io.brilavio.ui.state

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job

class RefreshCoordinator {
    private val generation = AtomicLong()
    private var refreshJob: Job? = null
    private var autoRefreshJob: Job? = null

    fun currentGeneration(): Long = generation.get()

    fun beginRefresh(createJob: (Long) -> Job): Long {
        refreshJob?.cancel()
        val nextGeneration = generation.incrementAndGet()
        refreshJob = createJob(nextGeneration)
        return nextGeneration
    }

    fun replaceAutoRefresh(job: Job) {
        autoRefreshJob?.cancel()
        autoRefreshJob = job
    }

    /**
     * Example: after beginRefresh returns 5 and then 6, isCurrent(5) is false.
     */
    fun isCurrent(candidate: Long): Boolean = candidate == generation.get()

    fun dispose() {
        generation.incrementAndGet()
        refreshJob?.cancel()
        autoRefreshJob?.cancel()
    }
}
