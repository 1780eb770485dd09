/*
 * Loads package links for the selected request on the IO dispatcher and passes them to onChanged.
 * A new selection cancels the earlier load. The generation counter and the current request are
 * checked inside dispatch, so results that are stale or arrive after dispose are dropped. Results
 * with any URL are kept in a small cache.
 */
package io.brilavio.ui.state

import io.brilavio.services.NpmPackageLinksService
import io.brilavio.services.NpmPackageLinksService.Request
import io.brilavio.services.PackageLinks
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

internal class PackageLinksController(
    private val scope: CoroutineScope,
    private val loader: (NpmPackageLinksService.Request) -> PackageLinks,
    private val dispatch: (() -> Unit) -> Unit,
    private val onChanged: (PackageLinks) -> Unit
) {
    private data class Cached(val links: PackageLinks, val time: Long)

    /**
     * Access order is on, so a read also refreshes an entry. removeEldestEntry then evicts the
     * least recently used entry once there are more than 32.
     */
    private val cache = object : LinkedHashMap<Request, Cached>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Request, Cached>?): Boolean = size > 32
    }
    private var current: Request? = null
    private var generation = 0L
    private var job: Job? = null
    private var disposed = false

    fun select(request: Request?) {
        if (disposed || request == current) return
        current = request
        job?.cancel()
        generation++
        val token = generation
        // Clears the shown links right away, before the cache lookup or the load.
        onChanged(PackageLinks())
        if (request == null) return
        cache[request]?.let {
            // Cached results without an npm URL expire after 30 seconds and others after 10
            // minutes; the times are in nanoseconds.
            val ttl = if (it.links.npmUrl == null) 30_000_000_000L else 600_000_000_000L
            if (System.nanoTime() - it.time < ttl) {
                onChanged(it.links)
                return
            }
        }
        job = scope.launch(Dispatchers.IO) {
            // Cancellation is rethrown so the coroutine ends, and any other failure becomes empty
            // links.
            val links = try { runInterruptible { loader(request) } } catch (e: CancellationException) { throw e } catch (_: Exception) { PackageLinks() }
            dispatch {
                // Apply the result only if it still belongs to the latest selection.
                if (!disposed && generation == token && current == request) {
                    if (links.npmUrl != null || links.repositoryUrl != null) cache[request] = Cached(links, System.nanoTime())
                    onChanged(links)
                }
            }
        }
    }

    fun dispose() {
        disposed = true
        generation++
        job?.cancel()
        job = null
        current = null
        cache.clear()
    }
}
