// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): an open project, i.e. a folder with its own
// message bus (below the application's), its own services and a lifetime that ends with Disposer.dispose(project).
// Written from the plug-in's calls.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import java.nio.file.Path

class Project(
    /** The project folder as an absolute path string (the plug-in allows for none). */
    val basePath: String?,
) : ComponentManager(ApplicationManager.getApplication().messageBus) {
    val name: String = basePath?.let { Path.of(it).fileName?.toString() } ?: "Project"

    /** True once the project is disposed; for calls that take an expiry condition. */
    val disposed: () -> Boolean = { isDisposed }
}
