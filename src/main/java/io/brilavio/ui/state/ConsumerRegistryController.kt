/*
 * Loads registry inventories for a project's package names, combining a background batch of
 * limited parallel lookups with on-demand foreground loads of single names. Each result returns
 * through dispatch with its generation, and it is applied only if that name's request id is still
 * the latest, so superseded lookups are dropped. refresh, pause, resume and reset cancel running
 * jobs and reshape the shared ConsumerRegistryRefreshState. prioritize either moves a queued name
 * to the front or starts a foreground load. The requests, inventories and foreground maps are read
 * and written both by the public methods and inside dispatch updates.
 */
package io.brilavio.ui.state

import io.brilavio.configuration.RegistryRequestPolicy
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.RegistryLoadState
import io.brilavio.services.NpmRegistryVersionsService
import io.brilavio.services.RegistryRequestLimiter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

internal class ConsumerRegistryController(
    private val scope: CoroutineScope,
    private val loader: (CurrentProjectInfo, String, Boolean) -> NpmRegistryVersionsService.Inventory,
    private val dispatch: (generation: Long, update: () -> Unit) -> Unit,
    private val onInventory: (String, NpmRegistryVersionsService.Inventory) -> Unit,
    private val onProgress: () -> Unit,
    private val parallelRequests: () -> Int = { RegistryRequestPolicy.DEFAULT_PARALLEL_REQUESTS },
) {
    // Returned by snapshot() and passed back to refresh as preserved, so finished inventories, the
    // pause and the force flag carry over when the same project is refreshed.
    data class Snapshot(
        val project: CurrentProjectInfo,
        val inventories: Map<String, NpmRegistryVersionsService.Inventory>,
        val paused: Boolean,
        val force: Boolean,
    )

    val state: ConsumerRegistryRefreshState = ConsumerRegistryRefreshState()

    private val slots = RegistryRequestLimiter(parallelRequests)
    // Per-name request counter. Every batch enqueue or foreground load bumps it. A result is
    // applied only if its captured id is still current: if the batch took id 1 for a name and load
    // then took id 2, the batch result with id 1 is ignored.
    private val requests = mutableMapOf<String, Long>()
    private var batchJob: Job? = null
    private var batchQueue: BatchQueue? = null
    private var priorityNames: Set<String> = emptySet()
    private var currentProject: CurrentProjectInfo? = null
    private val inventories = mutableMapOf<String, NpmRegistryVersionsService.Inventory>()
    private val foreground = mutableMapOf<String, Job>()
    // Bumped by refresh and reset. Foreground loads compare it, so results started before the
    // latest refresh are discarded even when their request id still matches.
    private var refreshEpoch = 0L
    private var currentGeneration: Long? = null

    fun snapshot(): Snapshot? =
        currentProject?.let { Snapshot(it, inventories.toMap(), state.paused, state.force) }

    // An unseen name starts at 1.
    private fun nextRequest(name: String): Long =
        (requests.getOrDefault(name, 0L) + 1L).also { requests[name] = it }

    fun refresh(
        current: CurrentProjectInfo,
        names: List<String>,
        generation: Long,
        force: Boolean = false,
        preserved: Snapshot? = null,
        priorityNames: Set<String> = emptySet(),
    ) {
        batchJob?.cancel()
        cancelForeground()
        this.priorityNames = priorityNames
        refreshEpoch += 1
        currentGeneration = generation
        batchQueue = null
        // Earlier results are reused only for an unforced refresh of the very same project.
        val reusable = preserved?.takeIf { !force && it.project == current }
        // A forced earlier refresh stays forced when its results are reused.
        state.reset(names, force || reusable?.force == true)
        currentProject = current
        inventories.clear()
        // Names the old snapshot had already checked (any state but NOT_CHECKED) are completed
        // under the new token and reapplied instead of being looked up again.
        reusable?.let { old ->
            state.pending.forEach { name ->
                old.inventories[name]?.takeIf { it.state != RegistryLoadState.NOT_CHECKED }?.let { inventory ->
                    state.complete(state.token, name)
                    applyInventory(name, inventory)
                }
            }
            // A preserved pause is restored before runBatch is called.
            if (old.paused) state.stop()
        }
        runBatch(current, generation)
        onProgress()
    }

    fun pause() {
        state.stop()
        batchJob?.cancel()
        batchQueue = null
        onProgress()
    }

    fun resume(current: CurrentProjectInfo?, generation: Long) {
        state.resume()
        batchJob?.cancel()
        current?.let { runBatch(it, generation) }
        onProgress()
    }

    fun reset() {
        batchJob?.cancel()
        cancelForeground()
        refreshEpoch += 1
        currentGeneration = null
        state.reset()
        batchQueue = null
        currentProject = null
        inventories.clear()
        onProgress()
    }

    // Returns true only when a foreground load was started or a queued name was moved forward.
    // Names already loading in the foreground are refused.
    fun prioritize(name: String): Boolean {
        if (foreground.containsKey(name)) return false
        if (name !in state.pending) {
            // A name that is not pending is loaded only if it has an inventory in the NOT_CHECKED
            // state; a missing inventory gives null, which differs from NOT_CHECKED, so it returns
            // false.
            if (inventories[name]?.state != RegistryLoadState.NOT_CHECKED) return false
            val current = currentProject ?: return false
            val generation = currentGeneration ?: return false
            load(current, name, force = false, generation = generation) {}
            return true
        }
        // While the batch runs, the name is only reordered. This gives false if a worker has
        // already taken it.
        if (state.running) return batchQueue?.prioritize(name) ?: false
        if (!state.paused) return false
        val current = currentProject ?: return false
        load(current, name, state.force, currentGeneration ?: return false) {}
        return true
    }

    private fun runBatch(current: CurrentProjectInfo, generation: Long) {
        batchQueue = null
        if (!state.running) return
        val token = state.token
        val force = state.force
        // Priority names first; each queued name gets a fresh request id.
        val pending = state.pending.filterNot(foreground::containsKey).sortedWith(
            compareBy({ it !in priorityNames }),
        ).map { it to nextRequest(it) }
        val queue = BatchQueue(pending)
        batchQueue = queue
        batchJob = scope.launch {
            coroutineScope {
                // Worker count is the normalized parallelRequests capped by the queue size: with
                // 12 requests and 5 pending names, 5 workers start. With nothing pending, no
                // worker starts.
                repeat(RegistryRequestPolicy.normalize(parallelRequests()).coerceAtMost(pending.size)) {
                    launch(Dispatchers.IO) {
                        while (isActive) {
                            val (name, request) = queue.take() ?: break
                            // Started lazily so the job is registered with the queue before it
                            // runs. A remove that lands between take and start then cancels it
                            // through register.
                            val job = launch(start = CoroutineStart.LAZY) {
                                val inventory = loadInventory(current, name, force)
                                dispatch(generation) {
                                    // Both the request id and the state token must still match, so
                                    // neither a later load of the name nor a new refresh or reset
                                    // can be overwritten.
                                    if (requests[name] == request && state.complete(token, name)) {
                                        applyInventory(name, inventory); onProgress()
                                    }
                                }
                            }
                            queue.register(name, job)
                            try {
                                job.start()
                                job.join()
                            } finally {
                                queue.finish(name)
                            }
                        }
                    }
                }
            }
        }
    }

    fun load(
        current: CurrentProjectInfo,
        name: String,
        force: Boolean,
        generation: Long,
        onLoaded: (NpmRegistryVersionsService.Inventory) -> Unit,
    ) {
        // Any earlier foreground load of the name is cancelled and the name is pulled from the
        // batch. The new request id also makes a batch result already in flight fail its check.
        foreground.remove(name)?.cancel()
        batchQueue?.remove(name)
        val request = nextRequest(name)
        val epoch = refreshEpoch
        foreground[name] = scope.launch(Dispatchers.IO) {
            val inventory = loadInventory(current, name, force)
            dispatch(generation) {
                // Ignore results from an older refresh or a superseded request.
                if (epoch != refreshEpoch || requests[name] != request) return@dispatch
                foreground.remove(name)
                // A result for a project other than the current one is not stored, but onLoaded
                // still receives it.
                if (currentProject == current) {
                    state.completeSelected(name); applyInventory(name, inventory); onProgress()
                }
                onLoaded(inventory)
            }
        }
    }

    private fun cancelForeground() {
        foreground.values.forEach(Job::cancel)
        foreground.clear()
    }

    private fun applyInventory(name: String, inventory: NpmRegistryVersionsService.Inventory) {
        inventories[name] = inventory
        onInventory(name, inventory)
    }

    // runInterruptible lets cancellation interrupt the blocking loader call, and withPermit caps
    // concurrent calls across batch and foreground loads together. Any other exception becomes an
    // UNKNOWN inventory with an error message, so a failed name still completes.
    private suspend fun loadInventory(
        current: CurrentProjectInfo,
        name: String,
        force: Boolean,
    ): NpmRegistryVersionsService.Inventory = runInterruptible {
        slots.withPermit {
            try {
                loader(current, name, force)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                NpmRegistryVersionsService.Inventory(
                    RegistryLoadState.UNKNOWN,
                    diagnostic = "Registry lookup failed. Check the package manager, registry configuration, and authentication.",
                )
            }
        }
    }

    // Every operation takes the same lock because IO workers and the controller's methods use the
    // queue at once. The removed set remembers pulled names so that a job registered after its
    // removal is cancelled immediately. runBatch builds a fresh queue each time.
    private class BatchQueue(tasks: List<Pair<String, Long>>) {
        private val queue = ArrayDeque(tasks)
        private val lock = Any()
        private val removed = linkedSetOf<String>()
        private val active = linkedMapOf<String, Job>()

        fun take(): Pair<String, Long>? = synchronized(lock) { queue.removeFirstOrNull() }
        fun remove(name: String) = synchronized(lock) { removed += name; queue.removeAll { it.first == name }; active.remove(name)?.cancel() }
        fun register(name: String, job: Job) = synchronized(lock) { if (name in removed) job.cancel() else active[name] = job }
        fun finish(name: String) = synchronized(lock) { active.remove(name) }
        /**
         * Moves a still-queued task to the head. Returns false if it was already taken or never
         * queued.
         */
        fun prioritize(name: String): Boolean = synchronized(lock) {
            val task = queue.firstOrNull { it.first == name } ?: return@synchronized false
            queue.remove(task); queue.addFirst(task); true
        }
    }
}
