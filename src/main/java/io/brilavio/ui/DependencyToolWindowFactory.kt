/*
 * Builds the tool window content. DependencyToolWindowTabs receives a factory that, given a
 * consumer, creates a DependencyToolWindowPanel, registers it with parentDisposable and returns
 * its surfaceForTabs result.
 */
package io.brilavio.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

/**
 * Creates the dependency tool window content.
 */
class DependencyToolWindowFactory : ToolWindowFactory, DumbAware {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val tabs = DependencyToolWindowTabs { consumer, showJournal, parentDisposable ->
            DependencyToolWindowPanel(project, consumer).also { panel ->
                Disposer.register(parentDisposable, panel)
            }.surfaceForTabs(showJournal)
        }

        val content = ContentFactory.getInstance().createContent(tabs, "", false)
        // Disposing the content disposes tabs, and each panel registered under its
        // parentDisposable is disposed together with that parent.
        content.setDisposer(tabs)
        toolWindow.contentManager.addContent(content)
    }
}
