package io.brilavio.ui.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import io.brilavio.testing.TestProjects
import io.brilavio.ui.DEPENDENCY_TOOL_WINDOW_ID
import io.brilavio.ui.DependencyToolWindowSurface
import io.brilavio.ui.DependencyToolWindowTab
import io.brilavio.ui.DependencyToolWindowTabs
import io.brilavio.ui.onEdt
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class OpenRadarTabActionTest {
    @Test
    fun `each tab action opens the tool window at its tab`() {
        val project = TestProjects.openProject(TestProjects.tempDir())
        val toolWindow = ToolWindowManager.getInstance(project).registerToolWindow(DEPENDENCY_TOOL_WINDOW_ID)
        // The tabs are built with plain surfaces here; the tool window factory builds them from the panel.
        val tabs = onEdt {
            DependencyToolWindowTabs { _, _, _ -> DependencyToolWindowSurface(JPanel(), JPanel(), JPanel()) }.also {
                toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(it, null, false))
            }
        }
        val actions = listOf(
            OpenRadarJournalAction() to DependencyToolWindowTab.JOURNAL,
            OpenRadarUsedByAction() to DependencyToolWindowTab.USED_BY,
            OpenRadarDependenciesAction() to DependencyToolWindowTab.DEPENDENCIES,
        )
        for ((action, tab) in actions) {
            AnActionEvent.perform(action, AnActionEvent.createEvent(action, project))
            assertEquals(tab.ordinal, onEdt { tabs.tabs.selectedIndex })
        }
        val withoutProject = OpenRadarJournalAction()
        assertFalse(AnActionEvent.perform(withoutProject, AnActionEvent.createEvent(withoutProject)))
    }
}
