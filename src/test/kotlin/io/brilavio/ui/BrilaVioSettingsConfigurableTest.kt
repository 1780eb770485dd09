/*
 * Drives the shared settings page the way a user would: store settings, build the page's Swing
 * component on the EDT, find fields by the text they show, edit them, then call apply. Each bad
 * value must make apply throw ConfigurationException with the matching bundle message, and the
 * stored depth must stay unchanged. The final apply must store the new values and publish on the
 * version-presentation and exclusions topics, in that order. restoreSettings puts back a default
 * state after the test, because the settings service is shared with other tests.
 */
package io.brilavio.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import io.brilavio.BrilaVioBundle.message
import io.brilavio.services.BrilaVioSettingsService
import io.brilavio.services.BrilaVioSettingsState
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JTable
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BrilaVioSettingsConfigurableTest {
    private val settings = BrilaVioSettingsService.getInstance()

    @AfterEach
    fun restoreSettings() = settings.updateFrom(BrilaVioSettingsState())

    @Test
    fun `shared page shows the stored settings, rejects bad input and applies with its topics`() {
        settings.updateFrom(BrilaVioSettingsState(projectDiscoveryDepth = 5, excludedDirectories = listOf("/old")))
        // Collects topic names in the order the listeners fire, so the final check can compare the
        // order.
        val published = CopyOnWriteArrayList<String>()
        val connection = ApplicationManager.getApplication().messageBus.connect()
        connection.subscribe(BrilaVioSettingsService.VERSION_PRESENTATION_CHANGED, Runnable { published += "version" })
        connection.subscribe(BrilaVioSettingsService.EXCLUSIONS_CHANGED, Runnable { published += "exclusions" })
        try {
            onEdt {
                val page = BrilaVioSettingsConfigurable()
                val root = page.createComponent()
                // Fields are found by their current text: "5" is the stored depth, while the
                // postfix pattern and the paths limit are what the page shows for the other stored
                // values.
                val depth = root.textField("5")
                val postfix = root.textField("[-+](.+)$")
                val maxPaths = root.textField("100")
                // The exclusions table is picked out as the only JTable with exactly one column;
                // its first row holds the stored "/old".
                val exclusions = root.descendants().filterIsInstance<JTable>().single { it.columnCount == 1 }.model
                assertEquals("/old", exclusions.getValueAt(0, 0))
                assertFalse(page.isModified())

                depth.text = "deep"
                assertTrue(page.isModified())
                page.assertRejected(message("settings.projects.depth.invalid.number"))
                depth.text = "65"
                // 65 is one past the upper bound of the allowed range, 0 to 64.
                page.assertRejected(message("settings.projects.depth.out.of.range", 0, 64))
                depth.text = "7"
                maxPaths.text = ""
                // An empty paths-limit field is rejected as not a number, with "Paths" inserted
                // into the message.
                page.assertRejected(message("settings.graph.limit.invalid.number", "Paths"))
                maxPaths.text = "100"
                exclusions.setValueAt("relative/dir", 0, 0)
                // A relative path is refused as an exclusion; by this point depth and paths are
                // valid, so only this error is left to report.
                page.assertRejected(message("settings.exclusions.invalid"))
                // None of the rejected applies stored anything: the field now shows 7, but the
                // stored depth is still 5.
                assertEquals(5, settings.snapshot().projectDiscoveryDepth)

                exclusions.setValueAt("/new", 0, 0)
                postfix.text = "-(.+)$"
                page.apply()
                assertFalse(page.isModified())
            }
        } finally {
            // Disposing in finally removes both subscriptions even when an assertion fails, so
            // later tests do not record into published.
            connection.dispose()
        }
        val stored = settings.snapshot()
        assertEquals(7, stored.projectDiscoveryDepth)
        assertEquals("-(.+)$", stored.versionPostfixRegex)
        assertEquals(listOf("/new"), stored.excludedDirectories)
        // The depth change publishes on neither topic; only the postfix change and the exclusions
        // change are heard.
        assertEquals(listOf("version", "exclusions"), published)
    }
}

/**
 * Expects apply to throw ConfigurationException and compares the exception's message with the
 * expected text.
 */
internal fun Configurable.assertRejected(expected: String) {
    assertEquals(expected, assertThrows<ConfigurationException> { apply() }.message)
}
