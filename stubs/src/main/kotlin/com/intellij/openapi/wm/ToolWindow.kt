// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): tool windows of a project. A tool window holds a
// content manager whose contents are Swing components; the host registers it, lets its factory fill it and puts its
// component into the project window. Written from the plug-in's calls.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent
import javax.swing.SwingUtilities

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindow internal constructor(private val project: Project) : Disposable {
    val contentManager = ContentManager()

    /** What the host shows for this tool window: the selected content. */
    val component: JComponent
        get() = contentManager.component

    init {
        Disposer.register(this, contentManager)
    }

    /** Shows the tool window (and its project window), gives it the focus, then runs runnable on the UI thread. */
    fun activate(runnable: Runnable?) {
        val block = Runnable {
            component.isVisible = true
            WindowManager.getInstance().getFrame(project)?.let { frame ->
                frame.isVisible = true
                frame.toFront()
            }
            component.requestFocusInWindow()
            runnable?.run()
        }
        if (SwingUtilities.isEventDispatchThread()) block.run() else SwingUtilities.invokeLater(block)
    }

    override fun dispose() = Unit
}

class ToolWindowManager(private val project: Project) {
    private val toolWindows = LinkedHashMap<String, ToolWindow>()

    /** Registers (for the host) the tool window id of this project, or returns the one already registered. */
    fun registerToolWindow(id: String): ToolWindow = synchronized(toolWindows) {
        toolWindows.getOrPut(id) { ToolWindow(project).also { Disposer.register(project, it) } }
    }

    fun getToolWindow(id: String?): ToolWindow? = synchronized(toolWindows) { toolWindows[id] }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
    }
}
