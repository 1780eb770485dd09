/*
 * Runs an action through a dispatch function and blocks the caller until it returns, rethrowing
 * any error it raised. Each wait is tracked under the lock, so dispose can fail every pending wait
 * with CancellationException.
 */
package io.brilavio.ui.state

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

class UiTaskLifetime {
    private val lock = Any()
    private val pending = linkedSetOf<CompletableFuture<*>>()

    @Volatile
    var isDisposed: Boolean = false
        private set

    fun <T> await(dispatch: (() -> Unit) -> Unit, action: () -> T): T {
        val result = CompletableFuture<T>()
        synchronized(lock) {
            checkActive()
            pending.add(result)
        }
        try {
            dispatch {
                // Skips the action if dispose or an interrupt has already completed the future.
                if (!result.isDone) {
                    try {
                        checkActive()
                        result.complete(action())
                    } catch (error: Throwable) {
                        result.completeExceptionally(error)
                    }
                }
            }
        } catch (error: Throwable) {
            result.completeExceptionally(error)
        }

        return try {
            result.get()
        } catch (error: ExecutionException) {
            // Unwraps the error so the caller sees the action's own exception.
            throw error.cause ?: error
        } catch (error: InterruptedException) {
            // Cancelling makes a still-queued action skip, and the interrupt flag is restored for
            // the caller.
            result.cancel(false)
            Thread.currentThread().interrupt()
            throw error
        } finally {
            synchronized(lock) {
                pending.remove(result)
            }
        }
    }

    private fun checkActive() {
        if (isDisposed) throw CancellationException("UI owner was disposed")
    }

    fun dispose() {
        val waiters = synchronized(lock) {
            if (isDisposed) return
            isDisposed = true
            pending.toList().also { pending.clear() }
        }
        // The futures are completed outside the lock, and a second dispose returns early.
        waiters.forEach { it.completeExceptionally(CancellationException("UI owner was disposed")) }
    }
}
