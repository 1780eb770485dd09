/*
 * Checks that the exclude-directory action is hidden for a selection without folders, leaves the
 * settings alone when its confirmation is declined, and on confirmation adds only the selected
 * folders not already excluded. Each dialog is answered by a background thread that answerDialog
 * starts before the action runs, because the action waits on the modal dialog. A message-bus
 * subscription counts exclusion change events across both attempts.
 */
package io.brilavio.ui.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile
import io.brilavio.BrilaVioBundle.message
import io.brilavio.services.BrilaVioSettingsService
import io.brilavio.services.BrilaVioSettingsState
import io.brilavio.testing.TestProjects
import io.brilavio.ui.answerDialog
import io.brilavio.ui.onEdt
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExcludeDirectoryActionTest {
    private val settings = BrilaVioSettingsService.getInstance()

    /**
     * The settings service is application-wide, so each test resets it to defaults to keep
     * excluded folders from reaching other tests.
     */
    @AfterEach
    fun restoreSettings() = settings.updateFrom(BrilaVioSettingsState())

    @Test
    fun `excludes the selected local folders once the user confirms`() {
        val root = TestProjects.write(TestProjects.tempDir(), "a/package.json" to "{}", "b/package.json" to "{}", "notes.txt" to "")
        val a = root.resolve("a").toString()
        val b = root.resolve("b").toString()
        // Folder a starts out excluded, so a confirmed run has only b left to add.
        settings.updateFrom(BrilaVioSettingsState(excludedDirectories = listOf(a)))
        val project = TestProjects.openProject(root)
        val action = ExcludeDirectoryAction()
        // The action runs on the event dispatch thread through onEdt, and the call returns once
        // the dialog it opens has been answered.
        fun perform(vararg files: String): Boolean {
            // Each name resolves under root, so "a/../b" is a second path to the folder b.
            val selection = files.map { VirtualFile(root.resolve(it)) }.toTypedArray()
            val event = AnActionEvent.createEvent(action, project, mapOf(CommonDataKeys.VIRTUAL_FILE_ARRAY to selection))
            return onEdt { AnActionEvent.perform(action, event) }
        }
        // Counts EXCLUSIONS_CHANGED events; the final check of 1 means the declined run publishes
        // none and the confirmed run publishes one, although two selected paths lead to b.
        val changes = AtomicInteger()
        val connection = ApplicationManager.getApplication().messageBus.connect()
        connection.subscribe(BrilaVioSettingsService.EXCLUSIONS_CHANGED, Runnable { changes.incrementAndGet() })
        try {
            // A selection without a folder hides the action.
            assertFalse(perform("notes.txt"))

            // Registered before perform, which waits on the dialog; the future completes with the
            // dialog's title.
            val declined = answerDialog("No")
            // The selection mixes a plain file, the already excluded a, and b twice; declining
            // must leave the list at [a].
            assertTrue(perform("a", "b", "notes.txt", "a/../b"))
            assertEquals(message("exclude.title"), declined.get(30, TimeUnit.SECONDS))
            assertEquals(listOf(a), settings.snapshot().excludedDirectories)

            val confirmed = answerDialog("Yes")
            assertTrue(perform("a", "b", "notes.txt", "a/../b"))
            confirmed.get(30, TimeUnit.SECONDS)
        } finally {
            // Disposed in finally so the subscription ends even when an assertion fails.
            connection.dispose()
        }
        // Expected [a, b]: a stays once, b is added once for both of its paths, and notes.txt adds
        // nothing.
        assertEquals(listOf(a, b), settings.snapshot().excludedDirectories)
        assertEquals(1, changes.get())
    }
}
