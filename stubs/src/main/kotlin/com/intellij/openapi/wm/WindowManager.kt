// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the project windows. The host registers the frame
// it opens for a project. Written from the plug-in's calls.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JFrame

class WindowManager private constructor() {
    private val frames = ConcurrentHashMap<Project, JFrame>()

    /** Records frame as the window of project until the project is disposed. */
    fun setFrame(project: Project, frame: JFrame) {
        frames[project] = frame
        Disposer.register(project) { frames.remove(project) }
    }

    fun getFrame(project: Project?): JFrame? = project?.let(frames::get)

    companion object {
        private val instance = WindowManager()

        @JvmStatic
        fun getInstance(): WindowManager = instance
    }
}
