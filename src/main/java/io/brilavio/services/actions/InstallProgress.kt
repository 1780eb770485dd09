/*
 * Runs a synchronous install action off the event dispatch thread under a cancellable IDE progress
 * indicator, and returns the action's result to the blocked caller.
 */
package io.brilavio.services.actions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible

object InstallProgress {
    /**
     * Runs installation work on an IO worker thread under an IntelliJ background progress and
     * blocks until it finishes.
     *
     * Must not be called from the EDT; doing so throws.
     */
    fun <T> run(project: Project, title: String, action: () -> T): T {
        check(!ApplicationManager.getApplication().isDispatchThread) {
            "Installation must run in the background"
        }

        return runBlocking {
            withBackgroundProgress(project, title, cancellable = true) {
                // Cancelling the progress interrupts the worker thread running the action, so a
                // blocking action stops only if it responds to interruption.
                runInterruptible(Dispatchers.IO) {
                    action()
                }
            }
        }
    }
}
