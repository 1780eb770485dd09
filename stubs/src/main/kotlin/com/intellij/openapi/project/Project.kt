// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): an open project, i.e. a folder with its own
// message bus (below the application's), its own services and a lifetime that ends with Disposer.dispose(project).
// Written from the plug-in's calls.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import java.nio.file.Path

open class Project(
    /** The project folder as an absolute path string, or null for a project without one. */
    val basePath: String?,
    val name: String = basePath?.let { Path.of(it).fileName?.toString() } ?: "Project",
) : ComponentManager(ApplicationManager.getApplication().messageBus) {
    /** True once the project is disposed; for calls that take an expiry condition. */
    val disposed: () -> Boolean = { isDisposed }

    override fun toString(): String = "Project '$name' ($basePath)"
}
