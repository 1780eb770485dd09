// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): work under a background progress, run as a
// coroutine; its title goes to standard error when it starts. Written from the plug-in's calls.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withBackgroundProgress(
    project: Project,
    title: String,
    cancellable: Boolean,
    action: suspend CoroutineScope.() -> T,
): T {
    System.err.println("[${project.name}] $title")
    return coroutineScope { action() }
}
