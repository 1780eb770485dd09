// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the list of open projects. openProject(folder) is
// how the host (and a test) opens a project; closeProject disposes it. Written from the plug-in's calls.
package com.intellij.openapi.project

import com.intellij.openapi.util.Disposer
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class ProjectManager private constructor() {
    private val projects = CopyOnWriteArrayList<Project>()

    /** Called with each project openProject opens, e.g. by the host to give it a window. */
    @Volatile
    var projectOpenedHandler: ((Project) -> Unit)? = null

    val openProjects: Array<Project>
        get() = projects.toTypedArray()

    /** The open project of folder, or a new project for it, added to openProjects and handed to projectOpenedHandler. */
    fun openProject(folder: Path): Project {
        val basePath = folder.toAbsolutePath().normalize().toString()
        val project = synchronized(projects) {
            projects.firstOrNull { it.basePath == basePath }?.let { return it }
            Project(basePath).also(projects::add)
        }
        projectOpenedHandler?.invoke(project)
        return project
    }

    fun closeProject(project: Project) {
        projects.remove(project)
        Disposer.dispose(project)
    }

    companion object {
        private val instance = ProjectManager()

        @JvmStatic
        fun getInstance(): ProjectManager = instance
    }
}
