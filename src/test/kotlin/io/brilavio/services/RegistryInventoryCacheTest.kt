/*
 * Tests RegistryInventoryCache, a memory layer over a RegistryInventoryDiskCache that runs a
 * loader for each key and hands it the previously stored inventory for revalidation. One test
 * holds a load open with latches while forced loads of the same key arrive, to check that they
 * share it. The other checks that only READY inventories are stored, and that a new cache on the
 * same folder reads them back from disk.
 */
package io.brilavio.services

import io.brilavio.model.RegistryLoadState
import io.brilavio.services.NpmRegistryVersionsService.Inventory
import io.brilavio.testing.TestProjects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RegistryInventoryCacheTest {
    /**
     * The ETag keeps its HTTP quotes.
     */
    private val ready = Inventory(RegistryLoadState.READY, listOf("1.0.0"), etag = "\"e1\"")

    @Test
    fun `concurrent loads of one key share a single loader call`() {
        val cache = RegistryInventoryCache(RegistryInventoryDiskCache(TestProjects.tempDir()), { 12 })
        val calls = AtomicInteger()
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        val results = java.util.concurrent.ConcurrentLinkedQueue<Inventory>()
        // The loader counts its calls, signals that it has started and then blocks until it is
        // released, keeping the first load running.
        val loader: (Inventory?) -> Inventory = { calls.incrementAndGet(); started.countDown(); release.await(); ready }

        val first = thread { results += cache.loadRevalidated("lib", force = false, loader) }
        // The waiters start only once the first load is inside the loader.
        assertTrue(started.await(10, TimeUnit.SECONDS))
        // Forced loads skip the fresh entry, so only the running load can answer them.
        val waiters = List(2) { thread { results += cache.loadRevalidated("lib", force = true, loader) } }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        // Polls for up to ten seconds until both waiters are WAITING, blocked on the running load.
        // Releasing earlier would let a waiter find the load finished and start its own call.
        while (waiters.any { it.state != Thread.State.WAITING } && System.nanoTime() < deadline) Thread.sleep(10)
        release.countDown()
        (waiters + first).forEach { it.join(10_000) }

        // One loader call serves all three threads.
        assertEquals(1, calls.get())
        assertEquals(List(3) { ready }, results.toList())
    }

    @Test
    fun `only ready inventories are kept, in memory and on disk`() {
        val directory = TestProjects.tempDir()
        val cache = RegistryInventoryCache(RegistryInventoryDiskCache(directory), { 12 })
        val unknown = Inventory(RegistryLoadState.UNKNOWN, diagnostic = "offline")
        // The UNKNOWN result is still returned to the caller, but it is not stored.
        assertEquals(unknown, cache.loadRevalidated("lib", false) { unknown })
        assertNull(cache.cached("lib"))

        val previous = mutableListOf<Inventory?>()
        cache.loadRevalidated("lib", false) { previous += it; ready }
        cache.loadRevalidated("lib", true) { previous += it; ready }
        // The first READY load receives null because UNKNOWN was not kept; the forced load
        // receives the stored READY inventory.
        assertEquals(listOf(null, ready), previous)
        // A new cache (the IDE restarted) answers from disk.
        assertEquals(ready, RegistryInventoryCache(RegistryInventoryDiskCache(directory), { 12 }).cached("lib"))
    }
}
