// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): cancellation checks of long work. Work counts as
// cancelled when its thread is interrupted (as runInterruptible does on cancellation). Written from the plug-in's calls.
package com.intellij.openapi.progress

import java.util.concurrent.CancellationException

class ProcessCanceledException : CancellationException("The operation was cancelled")

object ProgressManager {
    @JvmStatic
    fun checkCanceled() {
        if (Thread.currentThread().isInterrupted) throw ProcessCanceledException()
    }
}
