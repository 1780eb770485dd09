/*
 * Drives an ActionJournal that posts its UI updates with invokeLater, then reads each entry
 * panel's status tooltip, output text and controls on the event dispatch thread. The tests cover
 * the running, success and failure states, how streamed and final output combine, cutting long
 * output down to its tail, and copying the shown output to the clipboard. Because updates land
 * later, checks that follow a journal call first poll with waitUntil.
 */
package io.brilavio.ui.journal

import com.intellij.openapi.ide.CopyPasteManager
import io.brilavio.BrilaVioBundle.message
import io.brilavio.services.DependencyProjectActions
import io.brilavio.ui.components.SmallActionButton
import io.brilavio.ui.descendants
import io.brilavio.ui.onEdt
import io.brilavio.ui.waitUntil
import java.awt.datatransfer.DataFlavor
import java.awt.event.MouseEvent
import java.nio.file.Path
import javax.swing.JLabel
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ActionJournalTest {
    /**
     * Journal updates are handed to invokeLater, so they run later on the event dispatch thread;
     * the second argument is an empty lambda.
     */
    private val journal = ActionJournal({ block -> SwingUtilities.invokeLater(block) }, {})

    /**
     * The status is the tooltip of the first JLabel found in the panel, the output the text of its
     * single JTextArea.
     */
    private fun JournalEntryPanel.status() = onEdt { descendants().filterIsInstance<JLabel>().first().toolTipText }
    private fun JournalEntryPanel.output() = onEdt { descendants().filterIsInstance<JTextArea>().single().text }

    @Test
    fun `entries run, stream their output and end as success or failure`() {
        val install = journal.startJournalEntry("Install · app")
        // Checked without polling: the running status is expected as soon as the entry starts.
        assertEquals(message("journal.status.running"), install.status())
        journal.appendJournalPayload(install, "resolving\n")
        journal.appendJournalPayload(install, "added 1 package\n")
        waitUntil(5_000, "streamed output") { install.output() == "resolving\nadded 1 package\n" }
        // Streamed output is kept; the final output only fills an entry that streamed nothing.
        journal.completeJournalEntry(install, "Install · app · npm install · exit 0", "final")
        waitUntil(5_000, "success") { install.status() == message("journal.status.success") }
        assertEquals("resolving\nadded 1 package\n", install.output())

        val lint = journal.startJournalEntry("Lint · app")
        // Nothing was streamed for this entry, so the log's text "2 problems" becomes its output,
        // and the entry is expected to end as failure.
        journal.completeActionLog(lint, DependencyProjectActions.ActionExecutionLog("Lint", "app", Path.of("app"), "npm run lint", 2, "2 problems"))
        waitUntil(5_000, "failure") { lint.status() == message("journal.status.failure") }
        assertEquals("2 problems", lint.output())
    }

    @Test
    fun `long output keeps its tail with a notice and copies to the clipboard`() {
        val build = journal.startJournalEntry("Build · app")
        journal.appendJournalPayload(build, (0 until 400).joinToString("") { "line $it\n" })
        waitUntil(5_000, "streamed output") { build.output().endsWith("line 399\n") }
        assertFalse(build.output().contains("line 0\n"))
        assertTrue(onEdt { build.descendants().filterIsInstance<JLabel>().single { it.text == message("journal.output.truncated") }.isVisible })

        onEdt {
            val area = build.descendants().filterIsInstance<JTextArea>().single()
            // The copy button is pressed after a mouse-entered event on the output area, as a
            // hovering user would cause.
            area.dispatchEvent(MouseEvent(area, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 1, 1, 0, false))
            val copy = build.descendants().filterIsInstance<SmallActionButton>().single()
            copy.doClick()
            // Read in the same event dispatch thread task as the click, so the copied tooltip is
            // set by the click itself.
            assertEquals(message("journal.copied"), copy.toolTipText)
        }
        // The clipboard must hold exactly the shown text, the kept tail rather than all 400 lines.
        assertEquals(build.output(), CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor))
    }
}
