// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): a service whose settings state is an immutable
// value replaced as a whole. The state is kept in memory only. Written from the plug-in's calls.
package com.intellij.openapi.components

abstract class SerializablePersistentStateComponent<T : Any>(initialState: T) {
    @Volatile
    private var current: T = initialState

    val state: T
        get() = current

    /** Replaces the state with what updateFunction makes of the current one, and returns the new state. */
    fun updateState(updateFunction: (currentState: T) -> T): T = synchronized(this) {
        updateFunction(current).also { current = it }
    }
}
