/*
 * Helper for launching blocking work from a coroutine scope; the returned Job is the caller's
 * handle for cancelling that work.
 */
package io.brilavio.ui.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

// Runs a blocking action on the IO dispatcher so that cancelling the job interrupts it.
fun CoroutineScope.launchBlockingUiTask(action: () -> Unit): Job {
    return launch(Dispatchers.IO) {
        // An InterruptedException thrown by action surfaces as cancellation.
        runInterruptible { action() }
    }
}
