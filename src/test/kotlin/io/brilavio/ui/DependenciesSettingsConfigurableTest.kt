/*
 * Exercises the used-by settings page: the search-provider and publish-tag fields, found by their
 * stored text, and the configured-actions table. An invalid tag pattern must be rejected, with a
 * check on the error title. A new action without a command must be rejected and its command cell
 * left open for editing. Once that cell is filled in, apply must store all three changes.
 */
package io.brilavio.ui

import com.intellij.openapi.options.ConfigurationException
import io.brilavio.BrilaVioBundle.message
import io.brilavio.model.ConfiguredActionState
import io.brilavio.services.BrilaVioSettingsService
import io.brilavio.services.BrilaVioSettingsState
import javax.swing.JTable
import javax.swing.text.JTextComponent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DependenciesSettingsConfigurableTest {
    private val settings = BrilaVioSettingsService.getInstance()

    @AfterEach
    fun restoreSettings() = settings.updateFrom(BrilaVioSettingsState())

    @Test
    fun `used-by page shows publish options and actions, rejects bad input and applies`() {
        settings.updateFrom(BrilaVioSettingsState(searchProvider = "google", npmPublishTagRegex = "^v"))
        onEdt {
            val page = DependenciesSettingsConfigurable()
            val root = page.createComponent()
            val provider = root.textField("google")
            val tagPattern = root.textField("^v")
            val table = root.descendants().filterIsInstance<JTable>().single { it.model is ConfiguredActionsTableModel }
            val actions = table.model as ConfiguredActionsTableModel
            // The table starts out holding the service's effectiveActions.
            assertEquals(settings.effectiveActions(), actions.actions)
            assertFalse(page.isModified())

            tagPattern.text = "("
            assertTrue(page.isModified())
            // "(" opens a group it never closes; this check reads the exception title rather than
            // its message.
            assertEquals(message("settings.publish.tag.regex.error.title"), assertThrows<ConfigurationException> { page.apply() }.title)
            tagPattern.text = "^release-(.+)"
            // The new action has only a name, so its command is empty.
            actions.addAction(ConfiguredActionState(name = "Lint"))
            page.assertRejected(message("settings.actions.command.required"))
            // The failed row's command cell is left open for editing; typing there completes it.
            assertEquals(actions.rowCount - 1 to 1, table.editingRow to table.editingColumn)
            (table.editorComponent as JTextComponent).text = "npm run lint"
            // The final stored command shows that apply takes the text still in the open cell
            // editor.
            provider.text = "npms"
            page.apply()
            assertFalse(page.isModified())
        }
        val stored = settings.snapshot()
        assertEquals("npms", stored.searchProvider)
        assertEquals("^release-(.+)", stored.npmPublishTagRegex)
        assertEquals("npm run lint", stored.actions.single { it.name == "Lint" }.command)
    }
}
