/*
 * The toolbar and header of the tool window as the factory builds it, and the journal tab that
 * records their runs: install, auto-install, rescan, package.json and the legend in the Dependencies tab;
 * publication and recursive publication in the Used By tab, against the local registry.
 */
package io.brilavio.ui

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.VirtualFile
import io.brilavio.BrilaVioBundle.message
import io.brilavio.testing.LocalRegistryServer
import io.brilavio.testing.TestProjects
import io.brilavio.testing.TestProjects.packageJson
import io.brilavio.ui.components.MetadataChip
import io.brilavio.ui.journal.RecursivePublicationJournalPanel
import io.brilavio.ui.state.AutoInstallStatusService
import java.awt.Window
import java.awt.event.MouseEvent
import java.nio.file.Files
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JWindow
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Runs the tool window's toolbars and header as a user would. In the Dependencies tab it covers
 * install, auto-install, rescan, the package.json badge and the legend. In the Used By tab it
 * covers publishing and recursive publishing against the local registry. Each test builds its
 * folders, opens a RadarToolWindow, clicks buttons found by their accessible names and waits on
 * the journal tab. A finished journal entry is one whose header no longer shows the running
 * status. Dialogs are answered by calling answerDialog before the click that opens them.
 */
class DependencyToolWindowPanelToolbarTest {
    /**
     * Serves the packages the second test publishes; the first uses it only through its npmrc.
     */
    private val registry = LocalRegistryServer()
    /**
     * Set inside each test after its folders exist; tearDown checks it so a test that fails
     * earlier still closes the registry.
     */
    private lateinit var window: RadarToolWindow

    @AfterEach
    fun tearDown() {
        if (::window.isInitialized) window.close()
        registry.close()
    }

    /**
     * Null both when no header contains the text and when several do.
     */
    private fun journalEntry(header: String) = window.journal().singleOrNull { header in it.first }

    private fun waitForJournal(header: String) = waitUntil(what = "a finished journal entry $header") {
        // A missing entry gives null, and null == false is false, so the wait goes on until the
        // entry exists and has left the running state.
        journalEntry(header)?.first?.contains(message("journal.status.running")) == false
    }

    @Test
    fun `the consumer toolbar installs, toggles auto-install, rescans and the header opens package json`() {
        // lib and other are siblings that app can reach through file: dependencies.
        val workspace = TestProjects.write(
            TestProjects.tempDir(),
            "lib/package.json" to packageJson("lib"),
            "other/package.json" to packageJson("other"),
        )
        // app starts with lib only; other is added later to test the rescan.
        val app = TestProjects.write(
            workspace.resolve("app"),
            "package.json" to packageJson("app", dependencies = mapOf("lib" to "file:../lib")),
            ".npmrc" to registry.quietNpmrc(),
        )
        window = RadarToolWindow(app)
        // The table lists lib once the first scan has finished.
        waitUntil(what = "the scan") { window.dependencies.names() == listOf("lib") }

        window.dependencies.click(message("toolbar.install"))
        waitForJournal(message("toolbar.install"))
        // A file: dependency leaves lib as a folder under node_modules.
        assertTrue(Files.isDirectory(app.resolve("node_modules/lib")))
        val install = journalEntry(message("toolbar.install"))!!
        // The entry must show success in its header and npm's summary in its output; the whole
        // entry is printed on failure.
        assertTrue(message("journal.status.success") in install.first && "added 1 package" in install.second, install.toString())

        val status = window.project.service<AutoInstallStatusService>()
        val toggle = window.dependencies.button(message("auto.install.toggle"))
        // Two clicks: the first turns auto-install on, the second turns it off again.
        for (enabled in listOf(true, false)) {
            onEdt { toggle.doClick() }
            // The stored property and the service state must change as soon as the click returns;
            // only the button's look is polled.
            assertEquals(enabled, PropertiesComponent.getInstance(window.project).getBoolean(AutoInstallStatusService.ENABLED_PROPERTY, false))
            assertEquals(enabled, status.state.enabled)
            waitUntil(what = "the toggle's state") { onEdt { toggle.isSelected } == enabled }
        }

        // No file watcher runs here: only the rescan button reads the changed manifest.
        Files.writeString(app.resolve("package.json"), packageJson("app", dependencies = mapOf("lib" to "file:../lib", "other" to "file:../other")))
        window.dependencies.click(message("toolbar.consumer.rescan"))
        // The new manifest lists lib and other, in that order.
        waitUntil(what = "the rescan") { window.dependencies.names() == listOf("lib", "other") }

        // The badge is found by its tooltip among the showing components of the frame.
        val badge = onEdt {
            window.frame.descendants().filterIsInstance<JComponent>()
                .first { it.isShowing && it.toolTipText == message("current.project.open.package.json.version") }
        }
        // A single left click on the badge opens the manifest.
        onEdt { badge.dispatchEvent(MouseEvent(badge, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)) }
        val editors = FileEditorManager.getInstance(window.project)
        waitUntil(what = "package.json selected at its version") {
            // A selection that starts after offset 0 shows the editor has moved to the version.
            onEdt { editors.selectedTextEditor?.selectionModel?.selectionStart ?: 0 } > 0
        }
        // The manifest's editor must also be the selected one, and its selection must cover
        // exactly the version text.
        val editor = onEdt { (editors.getSelectedEditor(VirtualFile(app.resolve("package.json"))) as TextEditor).editor }
        assertTrue(editor === onEdt { editors.selectedTextEditor })
        assertEquals("1.0.0", editor.document.text.substring(editor.selectionModel.selectionStart, editor.selectionModel.selectionEnd))

        // The legend opens under the toolbar, on the screen.
        window.dependencies.click(message("consumer.section.legend.tooltip"))
        // The legend is the only showing JWindow.
        val legend = waitFor("the legend") { onEdt { Window.getWindows().filterIsInstance<JWindow>().firstOrNull { it.isShowing } } }
        val toolbarBottom = onEdt { window.dependencies.button(message("consumer.section.legend.tooltip")).let { it.locationOnScreen.y + it.height } }
        // Its top must lie from 0 to 20 pixels below the button's bottom edge, and its bounds must
        // fit its screen; the bounds are printed on failure.
        assertTrue(onEdt { legend.y in toolbarBottom..toolbarBottom + 20 && legend.graphicsConfiguration.bounds.contains(legend.bounds) }, onEdt { "${legend.bounds}" })
    }

    @Test
    fun `the used by toolbar publishes the package, then recursively with its consumer`() {
        // Both packages are git repositories, and app-b depends on lib-a ^1.0.0.
        val workspace = TestProjects.tempDir()
        val lib = TestProjects.gitRepository(registry.publicPackage(workspace.resolve("lib-a"), "lib-a", "1.0.0"))
        TestProjects.gitRepository(registry.publicPackage(workspace.resolve("app-b"), "app-b", "2.0.0", mapOf("lib-a" to "^1.0.0")))
        // No settings are given, so the Used By tab looks in lib-a's parent folder and finds
        // app-b.
        window = RadarToolWindow(lib)
        waitUntil(what = "the used by scan") { window.usedBy.names() == listOf("app-b") }
        // The chips are collected once; chipShows checks whether any of them is showing the text.
        val chip = onEdt { window.frame.descendants().filterIsInstance<MetadataChip>().toList() }
        fun chipShows(text: String) = onEdt { chip.any { it.isShowing && it.text == text } }
        waitUntil(what = "the not published chip") { chipShows(message("publication.status.not.published")) }

        // Armed before the click; its result is the title of the dialog it answered.
        val tag = answerDialog("OK")
        window.usedBy.click(message("toolbar.publish"))
        assertEquals(message("toolbar.publish"), tag.get())
        waitUntil(what = "the published chip") { chipShows(message("publication.status.published")) }
        // The registry's request log must show lib-a uploaded with status 201.
        assertTrue("PUT /lib-a 201" in registry.requests, registry.requests.toString())
        // The journal header joins the action and the package at its version.
        assertTrue(message("journal.status.success") in journalEntry("${message("toolbar.publish")} · lib-a@1.0.0")!!.first)

        // The chosen row is preselected in the project chooser; the plan publishes lib-a (already
        // in the registry) and app-b 2.0.1, installed against it.
        onEdt { window.usedBy.table.setRowSelectionInterval(0, 0) }
        // Both answers are armed in the order the dialogs appear: the project chooser first, then
        // the plan.
        val chosen = answerDialog(message("publish.recursive.choose.continue"))
        val planned = answerDialog("Start publication")
        window.usedBy.click(message("publish.recursive.action"))
        assertEquals(message("publish.recursive.choose.title"), chosen.get())
        assertEquals("Recursive publication plan", planned.get())
        // The recursive run reports into its own panel in the Used By results.
        val journalPanel = onEdt { window.usedBy.results.descendants().filterIsInstance<RecursivePublicationJournalPanel>().single() }
        waitUntil(what = "the recursive publication") {
            onEdt { journalPanel.descendants().filterIsInstance<JLabel>().any { it.text == "All selected packages published" } }
        }
        assertTrue("PUT /app-b 201" in registry.requests, registry.requests.toString())
        // app-b's manifest is bumped to 2.0.1 before it is published.
        assertTrue(Files.readString(workspace.resolve("app-b/package.json")).contains("\"version\": \"2.0.1\""))
        // The panel line for app-b starts with its new version and its branch.
        assertTrue(onEdt { journalPanel.descendants().filterIsInstance<JLabel>().any { it.text.startsWith("app-b@2.0.1 · main") } })
        val appEntry = journalEntry("Recursive publication · app-b@2.0.1")!!
        assertTrue(message("journal.status.success") in appEntry.first && "Manifest updated" in appEntry.second, appEntry.toString())
        // lib-a is not uploaded again and is reported as already in the registry.
        assertTrue(journalEntry("Recursive publication · lib-a@1.0.0")!!.second.contains("Already published in registry"))
    }
}
