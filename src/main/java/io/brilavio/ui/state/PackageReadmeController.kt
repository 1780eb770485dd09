/*
 * Tracks the README for one selected npm package request and loads it off the caller's thread.
 * select switches the request and shows its cached result or Idle, load runs the loader on the IO
 * dispatcher and applies the outcome inside dispatch, and each state change goes to onChanged. A
 * generation counter, bumped by select, load and dispose, lets a finished load tell whether it is
 * still wanted.
 */
package io.brilavio.ui.state

import io.brilavio.BrilaVioBundle
import io.brilavio.services.NpmPackageReadmeService
import io.brilavio.services.PackageReadme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

class PackageReadmeController(
    private val scope: CoroutineScope,
    private val loader: (NpmPackageReadmeService.Request) -> PackageReadme,
    private val dispatch: (() -> Unit) -> Unit,
    private val onChanged: (State) -> Unit,
    private val render: (PackageReadme.Content) -> String = { it.markdown }
) {
    sealed interface State {
        data object Idle : State
        data object Loading : State
        data class Loaded(val result: PackageReadme, val html: String? = null) : State
    }

    // The map is access-ordered, so iteration starts at the least recently read entry, and adding
    // a 25th entry drops that one.
    private val cache = object : LinkedHashMap<NpmPackageReadmeService.Request, State.Loaded>(16, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<NpmPackageReadmeService.Request, State.Loaded>?
        ): Boolean = size > 24
    }
    private var current: NpmPackageReadmeService.Request? = null
    private var generation: Long = 0
    private var job: Job? = null
    private var disposed: Boolean = false

    var state: State = State.Idle
        private set

    fun select(request: NpmPackageReadmeService.Request?) {
        if (disposed || current == request) return
        job?.cancel()
        generation += 1
        current = request
        // Only non-failure results are cached, so a cache miss or a null request shows Idle.
        val next = request?.let { cache[it] } ?: State.Idle
        update(next)
    }

    fun load(force: Boolean = false) {
        val request = current ?: return
        // Without force, a load starts only from Idle.
        if (disposed || (!force && state != State.Idle)) return
        job?.cancel()
        generation += 1
        // Example: this load takes token 3, and a select before it finishes makes the generation
        // 4, so the dispatched block drops the result.
        val token = generation
        update(State.Loading)
        job = scope.launch(Dispatchers.IO) {
            val loaded = try {
                runInterruptible {
                    loader(request).let { result ->
                        State.Loaded(result, (result as? PackageReadme.Content)?.let(render))
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                State.Loaded(PackageReadme.Failure(BrilaVioBundle.message("consumer.readme.failed")))
            }
            dispatch {
                if (!disposed && token == generation && current == request) {
                    if (loaded.result !is PackageReadme.Failure) {
                        cache[request] = loaded
                        // Evicts the least recently read entries until markdown plus html length
                        // totals at most 2,000,000 characters; the new entry is the most recent,
                        // so it goes last.
                        while (cache.values.sumOf {
                                ((it.result as? PackageReadme.Content)?.markdown?.length?.toLong() ?: 0L) +
                                    (it.html?.length ?: 0)
                            } > 2_000_000L) {
                            cache.remove(cache.keys.first())
                        }
                    }
                    update(loaded)
                }
            }
        }
    }

    private fun update(value: State) {
        state = value
        onChanged(value)
    }

    fun dispose() {
        disposed = true
        generation += 1
        job?.cancel()
        cache.clear()
        current = null
        state = State.Idle
        job = null
    }
}
