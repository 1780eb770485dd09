/*
 * Starts the host on a small npm project and checks that each part plugin.xml declares is registered
 * and opens: the action menus, a settings page from the Settings menu, the status-bar widget, a
 * notification of the plug-in's group in the status bar, the post-startup activity and the tool
 * window at the tab an action asks for.
 */
package io.brilavio.ui

import com.intellij.ide.host.HostMain
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.StatusBar
import io.brilavio.BrilaVioBundle
import io.brilavio.testing.TestProjects
import io.brilavio.ui.actions.ExcludeDirectoryAction
import io.brilavio.ui.actions.OpenRadarJournalAction
import io.brilavio.ui.state.AutoInstallStatusService
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuItem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Starts the host on a private npm project and checks, in one pass, what the plug-in contributes
 * to it. The checks cover the Radar and Project View menus, the three settings pages, the
 * status-bar widget, an install-failure notification and the Used By action opening the tool
 * window at its tab. The project is read from the frame's client property, and every check runs
 * Swing work on the EDT through onEdt. The finally block clears the project-opened handler and
 * disposes the frame whether or not the checks pass.
 */
class HostStartTest {
    @Test
    fun `the host registers and opens what plugin xml declares`() {
        // A private package: the Used By tab opened at the end checks no registry for it.
        val dir = TestProjects.write(TestProjects.tempDir(), "package.json" to TestProjects.packageJson("host-app", private = true))
        // Opens the folder in a new frame with the plug-in's parts registered.
        val frame = HostMain.open(dir)
        // The frame carries its project as a client property.
        val project = frame.rootPane.getClientProperty(CommonDataKeys.PROJECT) as Project
        try {
            // The post-startup activity started the auto-install service, which found the npm project.
            waitUntil(20_000, "AutoInstallProjectService to start") { project.service<AutoInstallStatusService>().state.available }

            // Selecting the menu opens it, as a user would, before its items are read.
            val radar = onEdt { menu(frame, BrilaVioBundle.message("action.BrilaVio.Radar.text")).apply { isSelected = true } }
            val ids = listOf("OpenDependencies", "OpenUsedBy", "OpenJournal", "OpenSettings", "OpenDependenciesSettings", "OpenUsedBySettings")
            // The six Radar entries must appear in exactly the order of ids.
            assertEquals(ids.map { BrilaVioBundle.message("action.BrilaVio.$it.text") }, onEdt { items(radar).map { it.text } })
            assertTrue(ActionManager.getInstance().getAction("BrilaVio.ExcludeDirectory") is ExcludeDirectoryAction)
            // The Project View menu holds only the exclude entry, its text followed by an
            // ellipsis.
            assertEquals(
                listOf(BrilaVioBundle.message("action.BrilaVio.ExcludeDirectory.text") + "\u2026"),
                onEdt { items(menu(frame, "Project View")).map { it.text } },
            )

            val pages = onEdt { items(menu(frame, "Settings")) }
            // The Settings menu lists the three pages in this order, and the registered
            // configurable classes follow the same order.
            assertEquals(
                listOf("configurable.display.name", "configurable.consumer.display.name", "configurable.dependencies.display.name").map(BrilaVioBundle::message),
                pages.map { it.text },
            )
            assertEquals(
                listOf(BrilaVioSettingsConfigurable::class.java, ConsumerSettingsConfigurable::class.java, DependenciesSettingsConfigurable::class.java),
                ShowSettingsUtil.getInstance().configurableClasses,
            )
            // Armed before the click; the page opens as a dialog, answered with Cancel, whose
            // title is read back.
            val shown = answerDialog("Cancel")
            onEdt { pages[0].doClick() }
            assertEquals(pages[0].text, shown.get(30, TimeUnit.SECONDS))

            // The status bar holds exactly one label, the widget.
            val widget = onEdt { frame.descendants().filterIsInstance<StatusBar>().single().components.filterIsInstance<JLabel>().single() }
            // The widget shows the disabled tooltip, since auto-install has not been turned on in
            // this project.
            assertEquals(BrilaVioBundle.message("auto.install.status.disabled.tooltip"), onEdt { widget.toolTipText })

            var journalShown = false
            // The callback only records that it ran, so the button below can be checked without
            // opening the journal.
            InstallFailureNotifier.notify(project, false, "npm ERR! code E404") { journalShown = true }
            val title = BrilaVioBundle.message("notification.install.failed")
            val showJournal = onEdt {
                // The notification's label joins its title and the npm error with a colon.
                assertTrue(frame.descendants().filterIsInstance<JLabel>().any { it.text == "$title: npm ERR! code E404" })
                frame.descendants().filterIsInstance<JButton>().single { it.text == BrilaVioBundle.message("notification.install.show.journal") }
            }
            onEdt { showJournal.doClick() }
            // Clicking Show journal runs the callback passed to notify.
            assertTrue(journalShown)

            val usedBy = onEdt {
                // The menu is selected again before its items are read.
                radar.isSelected = true
                items(radar).single { it.text == BrilaVioBundle.message("action.BrilaVio.OpenUsedBy.text") }
            }
            onEdt { usedBy.doClick() }
            val tabs = onEdt { frame.descendants().filterIsInstance<DependencyToolWindowTabs>().single() }
            // The action opens the tabs with the Used By tab selected.
            assertEquals(DependencyToolWindowTab.USED_BY.ordinal, onEdt { tabs.tabs.selectedIndex })
            // Without a project the tab actions are hidden.
            val withoutProject = OpenRadarJournalAction()
            // perform returns false when the action does not run.
            assertFalse(AnActionEvent.perform(withoutProject, AnActionEvent.createEvent(withoutProject)))
        } finally {
            // Reset in finally, along with the frame's disposal, whatever the checks did.
            ProjectManager.getInstance().projectOpenedHandler = null
            onEdt { frame.dispose() }
        }
    }

    /**
     * Exactly one top-level menu must carry the text.
     */
    private fun menu(frame: JFrame, text: String): JMenu = frame.jMenuBar.components.filterIsInstance<JMenu>().single { it.text == text }

    /**
     * Separators and other non-item components are skipped.
     */
    private fun items(menu: JMenu): List<JMenuItem> = menu.menuComponents.filterIsInstance<JMenuItem>()
}
