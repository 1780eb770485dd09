// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the parent/child tree of Disposables. Disposing an
// object disposes its children first (last registered first), then the object itself. Written from the plug-in's calls.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
    private val lock = Any()
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val parents = IdentityHashMap<Disposable, Disposable>()
    private val disposed: MutableSet<Disposable> = Collections.newSetFromMap(IdentityHashMap())

    /** Ties child to parent; a child registered under an already disposed parent is disposed at once. */
    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        val parentGone = synchronized(lock) {
            if (parent in disposed) {
                true
            } else {
                parents.remove(child)?.let { old -> children[old]?.remove(child) }
                parents[child] = parent
                children.getOrPut(parent) { mutableListOf() }.add(child)
                false
            }
        }
        if (parentGone) dispose(child)
    }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        val own = synchronized(lock) {
            if (!disposed.add(disposable)) return
            parents.remove(disposable)?.let { parent -> children[parent]?.remove(disposable) }
            children.remove(disposable).orEmpty().toList()
        }
        val failures = mutableListOf<Throwable>()
        for (child in own.asReversed()) {
            try {
                dispose(child)
            } catch (error: Throwable) {
                failures += error
            }
        }
        try {
            disposable.dispose()
        } catch (error: Throwable) {
            failures += error
        }
        failures.firstOrNull()?.let { first ->
            failures.drop(1).forEach(first::addSuppressed)
            throw first
        }
    }
}
