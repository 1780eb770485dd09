/*
 * The Dependencies tab (consumer mode) of the tool window as the factory builds it, on a small npm
 * project with a package-lock and the local registry named by its .npmrc.
 */
package io.brilavio.ui

import com.intellij.ui.SearchTextField
import io.brilavio.BrilaVioBundle.message
import io.brilavio.model.RegistryLoadState
import io.brilavio.services.actions.ConsumerUpdateMode
import io.brilavio.testing.LocalRegistryServer
import io.brilavio.testing.TestProjects
import io.brilavio.ui.components.ConsumerTypeFilterPanel
import java.awt.Window
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.JEditorPane
import javax.swing.JTree
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each test opens a new project against a registry seeded with left-pad 1.3.0 and 1.4.0, is-odd
 * 3.0.1 and is-number 6.0.0, so the scan has registry versions to load.
 */
class DependencyToolWindowPanelConsumerTest {
    private val registry = LocalRegistryServer().apply {
        // With tag = null, 1.3.0 gets no dist-tag, so latest points to 1.4.0; that version is the
        // expected registry latest and the update target.
        addVersion("left-pad", "1.3.0", tag = null)
        addVersion("left-pad", "1.4.0")
        addVersion("is-odd", "3.0.1")
        addVersion("is-number", "6.0.0")
    }
    private lateinit var app: Path
    private lateinit var window: RadarToolWindow

    @AfterEach
    fun tearDown() {
        // The window exists only if open() ran; the registry is closed either way.
        if (::window.isInitialized) window.close()
        registry.close()
    }

    /** left-pad (dependencies) and is-odd (devDependencies) locked, is-odd pulling in is-number. */
    private fun open() {
        // The .npmrc names the local registry, so this project's registry lookups go to it.
        app = TestProjects.write(
            TestProjects.tempDir().resolve("app"),
            "package.json" to TestProjects.packageJson("app", dependencies = mapOf("left-pad" to "^1.3.0"), devDependencies = mapOf("is-odd" to "~3.0.0")),
            "package-lock.json" to """
                {"name": "app", "lockfileVersion": 3, "packages": {
                  "": {"name": "app", "dependencies": {"left-pad": "^1.3.0"}, "devDependencies": {"is-odd": "~3.0.0"}},
                  "node_modules/left-pad": {"version": "1.3.0"},
                  "node_modules/is-odd": {"version": "3.0.1", "dev": true, "dependencies": {"is-number": "^6.0.0"}},
                  "node_modules/is-number": {"version": "6.0.0", "dev": true}}}
            """.trimIndent(),
            ".npmrc" to registry.npmrc(),
        )
        window = RadarToolWindow(app)
        // Waits until all three rows exist and each one's registry state is READY, so
        // latestVersion is filled in before the tests read it.
        waitUntil(what = "the scanned rows with registry versions") {
            val items = onEdt { window.dependencies.panel.tableModel.allItems() }
            items.size == 3 && items.all { it.consumerDependency?.registryState == RegistryLoadState.READY }
        }
    }

    @Test
    fun `the dependencies tab lists, filters, details and updates the chosen row to latest`() {
        open()
        val panel = window.dependencies.panel
        val rows = onEdt { panel.tableModel.allItems() }.associateBy { it.projectName }
        assertEquals(listOf("left-pad", "is-odd", "is-number"), rows.keys.toList())
        val pad = rows.getValue("left-pad").consumerDependency!!
        // reference is the declared range, resolvedVersions comes from the lockfile, and
        // latestVersion is the registry's latest tag.
        assertEquals(Triple("^1.3.0", setOf("1.3.0"), "1.4.0"), Triple(pad.reference, pad.resolvedVersions, pad.latestVersion))
        assertEquals(setOf("devDependencies"), rows.getValue("is-odd").consumerDependency!!.sections)
        // is-number is reached only through is-odd, so it is not a direct row.
        assertEquals(false, rows.getValue("is-number").consumerDependency!!.direct)

        // The list/tree switch shows the direct dependencies as the tree's top rows, is-number under is-odd.
        window.dependencies.click(message("consumer.view.switch", message("consumer.view.tree")))
        val top = onEdt {
            val tree = window.dependencies.results.descendants().filterIsInstance<JTree>().single { it.isShowing }
            // Row 1 is is-odd, the second top row; expanding it makes is-number the third visible
            // row.
            tree.expandRow(1)
            (0 until tree.rowCount).map { tree.getPathForRow(it).lastPathComponent.toString() }
        }
        assertEquals(listOf("left-pad", "is-odd", "is-number"), top)
        // The view is switched back so the search and selection steps below work on the list.
        window.dependencies.click(message("consumer.view.switch", message("consumer.view.list")))

        val search = onEdt { window.dependencies.results.descendants().filterIsInstance<SearchTextField>().single() }
        // The search "pad" leaves only left-pad in the table.
        onEdt { search.textEditor.text = "pad" }
        assertEquals(listOf("left-pad"), window.dependencies.names())

        // After filtering, row 0 is left-pad.
        onEdt { window.dependencies.table.setRowSelectionInterval(0, 0) }
        val overview = onEdt {
            window.dependencies.results.descendants().filterIsInstance<JEditorPane>().map { it.document.getText(0, it.document.length) }
                .single { "Registry latest" in it }
        }
        assertTrue("1.4.0" in overview && "^1.3.0" in overview, overview)

        // As the row menu's "Update to Latest" calls it, for the selected row.
        onEdt { panel.updateSelectedConsumerVersions(panel.tableSelectionController.selectedItems(), ConsumerUpdateMode.LATEST) }
        // The caret of ^1.3.0 is kept and the version becomes 1.4.0.
        assertTrue(Files.readString(app.resolve("package.json")).contains("\"left-pad\": \"^1.4.0\""))
        // The rescan is done when the first row's reference reads ^1.4.0.
        waitUntil(what = "the rescan") { onEdt { panel.tableModel.allItems() }.firstOrNull()?.consumerDependency?.reference == "^1.4.0" }
        // Exactly one journal entry is expected: its first part names the action and the change
        // left-pad → 1.4.0, and its second part names the edited package.json.
        val entry = window.journal().single()
        assertTrue(entry.first.contains("${message("consumer.update.latest")} · left-pad → 1.4.0"), entry.first)
        assertTrue(entry.second.contains(app.resolve("package.json").toString()), entry.second)
    }

    @Test
    fun `the types filter narrows the rows by reachability and section`() {
        open()
        val types = window.dependencies.button(message("filter.consumer.types"))
        // Opens the types popup, finds the single showing ConsumerTypeFilterPanel, unticks the
        // named box, and clicks Apply.
        fun apply(uncheck: String) {
            onEdt { types.doClick() }
            val filter = onEdt { Window.getWindows().filter { it.isShowing }.flatMap { it.descendants() }.filterIsInstance<ConsumerTypeFilterPanel>().single() }
            onEdt {
                filter.descendants().filterIsInstance<JCheckBox>().single { it.text == uncheck }.isSelected = false
                filter.descendants().filterIsInstance<AbstractButton>().single { it.text == message("action.apply") }.doClick()
            }
        }
        apply(message("consumer.filter.transitive"))
        // Unticking transitive hides is-number.
        assertEquals(listOf("left-pad", "is-odd"), window.dependencies.names())
        apply("dependencies")
        // The transitive box stays unticked from the first round; unticking dependencies then
        // hides left-pad, which leaves is-odd from devDependencies.
        assertEquals(listOf("is-odd"), window.dependencies.names())
    }
}
