// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): something that releases its resources when its
// parent in the Disposer tree goes away. Written from the plug-in's calls.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
