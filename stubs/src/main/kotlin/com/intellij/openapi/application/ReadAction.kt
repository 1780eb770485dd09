// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): read and write-intent actions. The stand-in has no
// model lock: the action runs at once on the calling thread, which counts as having read access meanwhile.
// Written from the plug-in's calls.
package com.intellij.openapi.application

object ReadAction {
    private val depth = ThreadLocal.withInitial { 0 }

    internal fun isInside(): Boolean = depth.get() > 0

    internal fun <T> inside(action: () -> T): T {
        depth.set(depth.get() + 1)
        try {
            return action()
        } finally {
            depth.set(depth.get() - 1)
        }
    }

    @JvmStatic
    fun <T, E : Throwable> computeBlocking(action: () -> T): T = inside(action)

    @JvmStatic
    fun runBlocking(action: () -> Unit) {
        inside(action)
    }
}

object WriteIntentReadAction {
    @JvmStatic
    fun run(action: () -> Unit) {
        ReadAction.inside(action)
    }

    @JvmStatic
    fun <T> compute(action: () -> T): T = ReadAction.inside(action)
}
