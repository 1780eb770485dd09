/*
 * Finds the tool window by its id and does nothing if it is absent. Once the window is activated,
 * it selects the requested tab, but only when the selected content is the tabbed panel.
 */
package io.brilavio.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

const val DEPENDENCY_TOOL_WINDOW_ID = "Dependency Radar"

fun openDependencyToolWindow(project: Project, tab: DependencyToolWindowTab) {
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(DEPENDENCY_TOOL_WINDOW_ID) ?: return
    toolWindow.activate { toolWindow.contentManager.selectedContent?.component.let { it as? DependencyToolWindowTabs }?.select(tab) }
}
