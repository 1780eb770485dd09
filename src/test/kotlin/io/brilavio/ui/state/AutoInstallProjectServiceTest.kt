/*
 * Runs auto-install end to end on a real git repository: an app that depends on a sibling lib
 * through a file: spec, a local registry server, live file and git watchers, and a status bar
 * widget. Each test first calls openProject, then changes files, documents or the branch, and
 * polls until the journal and the status label's tooltip show finished runs. Status changes and
 * notifications are recorded by listeners as they arrive, so tests can check their order and
 * content afterwards. tearDown closes the project and registry and restores default settings.
 */
package io.brilavio.ui.state

import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.ProjectFileWatcher
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.StatusBar
import git4idea.repo.GitRepositoryWatcher
import io.brilavio.BrilaVioBundle.message
import io.brilavio.services.BrilaVioSettingsService
import io.brilavio.services.BrilaVioSettingsState
import io.brilavio.testing.LocalRegistryServer
import io.brilavio.testing.TestProjects
import io.brilavio.testing.TestProjects.git
import io.brilavio.testing.TestProjects.packageJson
import io.brilavio.testing.TestProjects.write
import io.brilavio.ui.components.AutoInstallStatusWidgetFactory
import io.brilavio.ui.components.BrilaVioIcons
import io.brilavio.ui.descendants
import io.brilavio.ui.journal.JournalEntryPanel
import io.brilavio.ui.onEdt
import io.brilavio.ui.waitUntil
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JLabel
import javax.swing.JTextArea
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AutoInstallProjectServiceTest {
    private val settings = BrilaVioSettingsService.getInstance()
    /**
     * One registry per test, written into app's .npmrc and closed in tearDown.
     */
    private val registry = LocalRegistryServer()
    /**
     * The path is relative to app, so a successful install leaves node_modules/lib, which the
     * tests look for.
     */
    private val lib = mapOf("lib" to "file:../lib")
    private lateinit var project: Project
    private lateinit var app: Path
    private lateinit var statusLabel: JLabel
    /**
     * Each status event appends the tooltip shown at that moment; thread-safe lists because the
     * listeners may run on threads other than the test's.
     */
    private val shown = CopyOnWriteArrayList<String?>()
    private val notifications = CopyOnWriteArrayList<Notification>()

    @AfterEach
    fun tearDown() {
        // Every test calls openProject first, which sets project before this runs.
        ProjectManager.getInstance().closeProject(project)
        registry.close()
        settings.updateFrom(BrilaVioSettingsState())
    }

    /** Branches main and feature (package.json differs only in its description), opened as the host does, auto-install on. */
    private fun openProject() {
        val root = write(
            TestProjects.tempDir(),
            "lib/package.json" to packageJson("lib"),
            "app/package.json" to packageJson("app", dependencies = lib),
            "app/.npmrc" to registry.quietNpmrc(),
            "app/.gitignore" to "node_modules\n",
        )
        app = TestProjects.gitRepository(root.resolve("app"))
        git(app, "checkout", "-q", "-b", "feature")
        // The feature branch only adds a description line after the name; the replace relies on
        // packageJson writing "app" followed by a comma.
        write(app, "package.json" to packageJson("app", dependencies = lib).replace("\"app\",", "\"app\",\n  \"description\": \"feature\","))
        git(app, "commit", "-qam", "describe")
        // Back on main, so the project opens on main with feature one checkout away.
        git(app, "checkout", "-q", "main")

        project = TestProjects.openProject(app)
        // Auto-install is switched on for this project before the startup activity runs.
        PropertiesComponent.getInstance(project).setValue(AutoInstallStatusService.ENABLED_PROPERTY, true, false)
        // The file and git watchers are started here, so disk writes and checkouts reach the
        // service.
        ProjectFileWatcher.start(project.basePath!!, project)
        GitRepositoryWatcher.start(project)
        val statusBar = StatusBar()
        onEdt { statusBar.addWidget(AutoInstallStatusWidgetFactory().createWidget(project), project) }
        statusLabel = statusBar.components.single() as JLabel
        // Recording the tooltip on every status event keeps the sequence of states, checked later
        // for waiting before running.
        project.messageBus.connect(project).subscribe(AutoInstallStatusService.TOPIC, AutoInstallStatusService.Listener {
            shown += statusLabel.toolTipText
        })
        project.messageBus.connect(project).subscribe(Notifications.TOPIC, Notifications { notifications += it })
        // The startup activity runs to its end before the test changes anything.
        runBlocking { AutoInstallProjectActivity().execute(project) }
    }

    private fun journalEntries() = onEdt {
        project.service<AutoInstallProjectService>().journal.component.descendants().filterIsInstance<JournalEntryPanel>().toList()
    }

    private fun JournalEntryPanel.text() = onEdt {
        descendants().filterIsInstance<JLabel>().first().toolTipText to descendants().filterIsInstance<JTextArea>().single().text
    }

    /**
     * A run counts as done only with exactly count entries, the last no longer running, and the
     * status back to enabled; all three together keep a just-created entry from passing.
     */
    private fun waitForRuns(count: Int) = waitUntil(what = "$count finished installs") {
        journalEntries().size == count && journalEntries().last().text().first != message("journal.status.running") &&
            onEdt { statusLabel.toolTipText } == message("auto.install.status.enabled.tooltip")
    }

    @Test
    fun `a package json change installs after the debounce, waits for unsaved files and reports a failure`() {
        openProject()
        assertEquals(message("auto.install.status.enabled.tooltip"), onEdt { statusLabel.toolTipText })

        // A version bump changes package.json on disk and starts the first install.
        write(app, "package.json" to packageJson("app", version = "1.0.1", dependencies = lib))
        waitForRuns(1)
        assertTrue(Files.isDirectory(app.resolve("node_modules/lib")))
        val (status, output) = journalEntries().single().text()
        assertEquals(message("journal.status.success"), status)
        assertTrue(output.contains("added 1 package"), output)
        val running = shown.indexOf(message("auto.install.status.running.tooltip"))
        // The waiting index must lie in 0 until running: present, and earlier than running; an
        // absent state gives -1 and fails.
        assertTrue(shown.indexOf(message("auto.install.status.waiting.tooltip")) in 0 until running, shown.toString())

        // .npmrc changes on disk while package.json has unsaved edits.
        val documents = FileDocumentManager.getInstance()
        val manifest = documents.getDocument(VirtualFile(app.resolve("package.json")))!!
        // The unsaved edit adds a dependency on a tarball that does not exist, so the install
        // after saving fails.
        manifest.setText(packageJson("app", dependencies = lib + ("broken" to "file:../missing.tgz")))
        Files.writeString(app.resolve(".npmrc"), "progress=false\n", APPEND)
        waitUntil(what = "paused") { onEdt { statusLabel.toolTipText } == message("auto.install.deferred.unsaved") }
        assertTrue(onEdt { statusLabel.icon } === BrilaVioIcons.autoInstallPaused)
        // Saving lets the deferred install go ahead; it then fails on the missing tarball.
        onEdt { documents.saveDocument(manifest) }

        waitForRuns(2)
        // single: the successful first run posted no notification.
        val failure = notifications.single()
        assertEquals(NotificationType.ERROR, failure.type)
        assertEquals(message("notification.install.failed.automatic"), failure.title)
        assertTrue(failure.content.contains("missing.tgz"), failure.content)
        // The failure carries one action, the one that shows the journal.
        assertEquals(message("notification.install.show.journal"), failure.actions.single().templatePresentation.text)
        assertEquals(message("journal.status.failure"), journalEntries().last().text().first)
    }

    @Test
    fun `a failure while preparing the install is reported and the watch goes back to idle`() {
        openProject()
        // A workspace file saved as Latin-1 cannot be read while the install's scope is worked out.
        Files.write(app.resolve("pnpm-workspace.yaml"), "# caf\u00e9\npackages:\n  - '.'\n".toByteArray(Charsets.ISO_8859_1))
        // Both are needed: an error notification, and the status back to enabled rather than left
        // busy.
        waitUntil(what = "a reported failure") {
            notifications.isNotEmpty() && onEdt { statusLabel.toolTipText } == message("auto.install.status.enabled.tooltip")
        }
        assertEquals(NotificationType.ERROR, notifications.single().type)
    }

    @Test
    fun `a branch switch alone installs when the setting allows it`() {
        // Set before opening the project, so the policy sees it from the start.
        settings.updateFrom(BrilaVioSettingsState(autoInstallOnBranchSwitch = true))
        openProject()
        // The file change alone would not install: the description is no resolution field.
        git(app, "checkout", "-q", "feature")
        // One entry, from the checkout alone.
        waitForRuns(1)
        assertTrue(Files.isDirectory(app.resolve("node_modules/lib")))
        assertEquals(message("journal.status.success"), journalEntries().single().text().first)
    }
}
