/*
 * Runs an action over a list on a bounded thread pool and returns the results in input order.
 */
package io.brilavio.services.actions

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future

object ParallelActionExecutor {
    fun <T, R> map(items: List<T>, concurrency: Int, action: (T) -> R): List<R> {
        if (items.isEmpty()) return emptyList()
        // Pool size is min(items, concurrency), so 3 items with concurrency 8 use 3 threads; a
        // concurrency below 1 makes the pool constructor throw.
        val executor = Executors.newFixedThreadPool(minOf(items.size, concurrency))
        val futures = mutableListOf<Future<R>>()
        return try {
            items.forEach { item -> futures.add(executor.submit(Callable { action(item) })) }
            futures.map { future ->
                try {
                    future.get()
                } catch (error: ExecutionException) {
                    // Results are awaited in item order, so the first failing item by position
                    // rethrows its own exception rather than the wrapper.
                    throw error.cause ?: error
                }
            }
        } finally {
            // On failure, tasks that are still running are cancelled and interrupted.
            futures.forEach { it.cancel(true) }
            executor.shutdownNow()
        }
    }
}
