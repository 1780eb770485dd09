/*
 * Keeps registry inventories in memory in front of RegistryInventoryDiskCache. An entry younger
 * than the TTL answers at once; an older READY entry is handed to the loader as the previous
 * inventory, so its ETag can revalidate it. Concurrent loads of one key share a single loader
 * call, and loader calls run under the registry request limit. Only READY results are kept.
 */
package io.brilavio.services

import io.brilavio.model.RegistryLoadState
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException

/** Memory layer, in-flight sharing and TTL for registry version inventories. */
class RegistryInventoryCache(
    private val diskCache: RegistryInventoryDiskCache,
    parallelRequests: () -> Int,
) {
    private val limiter = RegistryRequestLimiter(parallelRequests)

    /** Access-ordered, so the least recently used entry goes first once the map is full. */
    private val memory = object : LinkedHashMap<String, RegistryInventoryDiskCache.Stored>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, RegistryInventoryDiskCache.Stored>) =
            size > MAX_MEMORY_ENTRIES
    }

    private val inFlight = ConcurrentHashMap<String, CompletableFuture<NpmRegistryVersionsService.Inventory>>()

    /** A fresh entry from memory or disk, or null; never starts a query. */
    fun cached(key: String): NpmRegistryVersionsService.Inventory? =
        stored(key, System.currentTimeMillis(), allowExpired = false)?.value

    /**
     * Answers a fresh entry unless force is set. Otherwise the loader runs with the stored READY
     * entry (even an expired one) as previous; a caller that finds a loader call for the same key
     * already running waits for its result instead of starting another. Expired entries are read
     * here without the disk cache deleting them, so their ETag is still at hand.
     */
    fun loadRevalidated(
        key: String,
        force: Boolean,
        loader: (previous: NpmRegistryVersionsService.Inventory?) -> NpmRegistryVersionsService.Inventory,
    ): NpmRegistryVersionsService.Inventory {
        if (!force) {
            val now = System.currentTimeMillis()
            stored(key, now, allowExpired = true)?.takeIf { fresh(it, now) }?.let { return it.value }
        }
        while (true) {
            val future = CompletableFuture<NpmRegistryVersionsService.Inventory>()
            val running = inFlight.putIfAbsent(key, future)
            if (running == null) return load(key, future, loader)
            try {
                return running.get()
            } catch (e: ExecutionException) {
                // The sharing load was cancelled or interrupted: this caller was not, so it tries
                // again. Any other failure is the same for every caller.
                val cause = e.cause ?: e
                if (cause !is InterruptedException && cause !is CancellationException) throw cause
            }
        }
    }

    private fun load(
        key: String,
        future: CompletableFuture<NpmRegistryVersionsService.Inventory>,
        loader: (NpmRegistryVersionsService.Inventory?) -> NpmRegistryVersionsService.Inventory,
    ): NpmRegistryVersionsService.Inventory {
        try {
            val previous = stored(key, System.currentTimeMillis(), allowExpired = true)?.value
            val result = limiter.withPermit { loader(previous) }
            if (result.state == RegistryLoadState.READY) {
                val savedAt = System.currentTimeMillis()
                synchronized(memory) { memory[key] = RegistryInventoryDiskCache.Stored(savedAt, result) }
                diskCache.save(key, savedAt, result)
            }
            future.complete(result)
            return result
        } catch (e: Throwable) {
            future.completeExceptionally(e)
            throw e
        } finally {
            inFlight.remove(key, future)
        }
    }

    /**
     * Memory first, then disk; a disk hit is kept in memory with its saved time. Memory always
     * holds the newest entry of a key, so an expired one there is not looked up on disk again.
     */
    private fun stored(key: String, now: Long, allowExpired: Boolean): RegistryInventoryDiskCache.Stored? {
        val inMemory = synchronized(memory) { memory[key] }
        if (inMemory != null) return inMemory.takeIf { allowExpired || fresh(it, now) }
        val onDisk = diskCache.load(key, now, TTL_MILLIS, allowExpired) ?: return null
        synchronized(memory) {
            // A newer entry saved meanwhile stays.
            if ((memory[key]?.time ?: Long.MIN_VALUE) < onDisk.time) memory[key] = onDisk
        }
        return onDisk
    }

    private fun fresh(entry: RegistryInventoryDiskCache.Stored, now: Long) = now - entry.time in 0 until TTL_MILLIS

    companion object {
        /** How long an inventory answers without asking the registry. */
        const val TTL_MILLIS = 10L * 60L * 1000L
        private const val MAX_MEMORY_ENTRIES = 4_096
    }
}
