// The tool window as the host builds it, for the panel tests: the factory's content in a registered ToolWindow, in a
// frame. No file or git watcher runs, so the panel rescans only when it is told to.
package io.brilavio.ui

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import io.brilavio.services.BrilaVioSettingsService
import io.brilavio.services.BrilaVioSettingsState
import io.brilavio.testing.TestProjects
import io.brilavio.ui.journal.JournalEntryPanel
import java.awt.Component
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JTextArea

internal class RadarToolWindow(dir: Path) : AutoCloseable {
    init {
        // The settings are application-wide: start from the defaults whatever an earlier test set.
        BrilaVioSettingsService.getInstance().updateFrom(BrilaVioSettingsState())
    }

    val project: Project = TestProjects.openProject(dir)
    val frame: JFrame = onEdt {
        val toolWindow = ToolWindowManager.getInstance(project).registerToolWindow("Dependency Radar")
        DependencyToolWindowFactory().createToolWindowContent(project, toolWindow)
        JFrame(project.name).apply {
            rootPane.putClientProperty(CommonDataKeys.PROJECT, project)
            WindowManager.getInstance().setFrame(project, this)
            contentPane.add(toolWindow.component)
            setSize(1400, 900)
            isVisible = true
        }
    }
    val tabs: DependencyToolWindowTabs = onEdt { frame.descendants().filterIsInstance<DependencyToolWindowTabs>().single() }

    /** The tab's results component; selecting the Used By tab builds its panel. */
    fun results(consumer: Boolean): Component = onEdt {
        tabs.select(if (consumer) DependencyToolWindowTab.DEPENDENCIES else DependencyToolWindowTab.USED_BY)
        tabs.tabs.getComponentAt(if (consumer) 0 else 1)
    }

    fun table(consumer: Boolean): ResultsTable = onEdt { results(consumer).descendants().filterIsInstance<ResultsTable>().single() }

    /** The panel behind a tab, as its table holds it. */
    fun panel(consumer: Boolean): DependencyToolWindowPanel =
        ResultsTable::class.java.getDeclaredField("panel").apply { isAccessible = true }.get(table(consumer)) as DependencyToolWindowPanel

    /** The shown toolbar (or header) button of the tab whose action is named [name]. */
    fun button(consumer: Boolean, name: String): AbstractButton = onEdt {
        results(consumer).descendants().filterIsInstance<AbstractButton>()
            .single { it.isShowing && it.accessibleContext.accessibleName == name }
    }

    /** The journal tab's entries as (header, output). */
    fun journal(): List<Pair<String, String>> = onEdt {
        tabs.tabs.getComponentAt(DependencyToolWindowTab.JOURNAL.ordinal).descendants().filterIsInstance<JournalEntryPanel>().map { entry ->
            val labels = entry.descendants().filterIsInstance<JLabel>().joinToString(" ") { it.text.orEmpty() + " " + it.toolTipText.orEmpty() }
            labels to entry.descendants().filterIsInstance<JTextArea>().joinToString { it.text }
        }.toList()
    }

    override fun close() {
        onEdt { frame.dispose() }
        ProjectManager.getInstance().closeProject(project)
    }
}
