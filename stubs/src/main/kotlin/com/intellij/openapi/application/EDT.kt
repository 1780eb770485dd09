// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): Dispatchers.EDT, the UI thread as a coroutine
// dispatcher (here the Swing event dispatch thread). Written from the plug-in's calls.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

val Dispatchers.EDT: CoroutineDispatcher
    get() = Dispatchers.Swing
