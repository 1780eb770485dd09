// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the application: its message bus, its services
// and the Swing event dispatch thread as the UI thread. Written from the plug-in's calls.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import java.lang.reflect.InvocationTargetException
import javax.swing.SwingUtilities

class Application internal constructor() : ComponentManager(null) {
    val isDispatchThread: Boolean
        get() = SwingUtilities.isEventDispatchThread()

    /** True on the UI thread and inside a read action. */
    val isReadAccessAllowed: Boolean
        get() = isDispatchThread || ReadAction.isInside()

    fun invokeLater(runnable: Runnable) {
        SwingUtilities.invokeLater(runnable)
    }

    /** Runs runnable later on the UI thread unless expired says so by then. */
    fun invokeLater(runnable: Runnable, expired: () -> Boolean) {
        SwingUtilities.invokeLater { if (!expired()) runnable.run() }
    }

    /** Runs runnable on the UI thread and waits for it; its exception is rethrown to the caller. */
    fun invokeAndWait(runnable: Runnable) {
        if (isDispatchThread) {
            runnable.run()
            return
        }
        try {
            SwingUtilities.invokeAndWait(runnable)
        } catch (error: InvocationTargetException) {
            throw error.targetException
        }
    }

    fun assertIsDispatchThread() {
        check(isDispatchThread) { "Access is allowed from the event dispatch thread only (current: ${Thread.currentThread().name})" }
    }
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}
