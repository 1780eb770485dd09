// The tool window as the host builds it, for the panel tests: the factory's content in a registered ToolWindow, in a
// project frame as HostMain makes one (HostStartTest starts the host itself). No file or git watcher runs and projects
// the panel opens get no window of their own, so a panel rescans only when it is told to and no other panel runs.
package io.brilavio.ui

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.InlineBanner
import io.brilavio.model.DependencyMatch
import io.brilavio.services.BrilaVioSettingsService
import io.brilavio.services.BrilaVioSettingsState
import io.brilavio.testing.TestProjects
import io.brilavio.ui.journal.JournalEntryPanel
import java.awt.Container
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JTextArea

/** The window on [dir] with [settings] (application-wide, so set afresh); closing it closes every project opened since. */
internal class RadarToolWindow(dir: Path, settings: BrilaVioSettingsState = BrilaVioSettingsState()) : AutoCloseable {
    private val before = ProjectManager.getInstance().openProjects.toSet()

    init {
        BrilaVioSettingsService.getInstance().updateFrom(settings)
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
    val dependencies = Tab(DependencyToolWindowTab.DEPENDENCIES)
    val usedBy = Tab(DependencyToolWindowTab.USED_BY)

    inner class Tab(private val tab: DependencyToolWindowTab) {
        /** The tab's results component; selecting the Used By tab builds its panel. */
        val results: Container get() = onEdt {
            tabs.select(tab)
            tabs.tabs.getComponentAt(tab.ordinal) as Container
        }

        val table: ResultsTable get() = onEdt { results.descendants().filterIsInstance<ResultsTable>().single() }

        /** The panel behind the tab, as its table holds it. */
        val panel: DependencyToolWindowPanel
            get() = ResultsTable::class.java.getDeclaredField("panel").apply { isAccessible = true }.get(table) as DependencyToolWindowPanel

        /** The rows the table shows, in view order. */
        fun rows(): List<DependencyMatch> = onEdt {
            val table = table
            (0 until table.rowCount).map { (table.model as DependencyResultsTableModel).getItem(table.convertRowIndexToModel(it)) }
        }

        fun names(): List<String> = rows().map { it.projectName }

        fun row(name: String): Int = names().indexOf(name)

        fun waitForRows(expected: Set<String>) = waitUntil(what = "rows $expected") { names().toSet() == expected }

        /** The shown toolbar (or header) button whose action is named [name]. */
        fun button(name: String): AbstractButton = onEdt {
            results.descendants().filterIsInstance<AbstractButton>().single { it.isShowing && it.accessibleContext.accessibleName == name }
        }

        fun click(name: String) = button(name).let { onEdt { it.doClick() } }

        /** The texts of the banners shown above the results. */
        fun banners(): List<String> = onEdt {
            results.descendants().filterIsInstance<InlineBanner>().filter { it.isShowing }
                .flatMap { it.descendants().filterIsInstance<JLabel>() }.mapNotNull { it.text }.toList()
        }

        fun emptyText(): String = onEdt { table.emptyText.text.replace(Regex("\\s+"), " ") }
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
        (ProjectManager.getInstance().openProjects.toSet() - before).forEach(ProjectManager.getInstance()::closeProject)
        BrilaVioSettingsService.getInstance().updateFrom(BrilaVioSettingsState())
    }
}
