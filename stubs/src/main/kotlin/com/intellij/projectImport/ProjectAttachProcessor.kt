// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): attaching another project folder to the open
// project. The stand-in has no project model to add the folder to, so it reports the attach on standard error.
// Written from the plug-in's calls.
package com.intellij.projectImport

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

class ProjectAttachProcessor private constructor() {
    /** Lets the processor prepare project for an attach; the stand-in needs nothing, so it always agrees. */
    @Suppress("UNUSED_PARAMETER")
    fun beforeAttach(project: Project?): Boolean = true

    /** Attaches projectDir to project (the plug-in passes no callback). */
    suspend fun attachToProjectAsync(project: Project, projectDir: Path, callback: ((Project) -> Unit)?) {
        System.err.println("Attached ${projectDir.toAbsolutePath().normalize()} to ${project.name}")
    }

    companion object {
        private val processor = ProjectAttachProcessor()

        /** The processor that can attach path to project: none for a path that is no folder or is the project's own. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getProcessor(project: Project?, path: Path?, newProject: Project?): ProjectAttachProcessor? {
            if (project == null || path == null || !Files.isDirectory(path)) return null
            val own = project.basePath?.let { Path.of(it).toAbsolutePath().normalize() }
            return processor.takeIf { path.toAbsolutePath().normalize() != own }
        }
    }
}
