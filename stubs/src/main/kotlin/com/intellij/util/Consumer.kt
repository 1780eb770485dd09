// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): a callback taking one value. Written from the
// plug-in's calls.
package com.intellij.util

fun interface Consumer<T> {
    fun consume(t: T)
}
