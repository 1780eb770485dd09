/*
 * The Used By tab of the tool window as the factory builds it, on the package's folder: the local
 * projects under the projects root that use the opened package, the paths tree of a selected row,
 * the large-scan confirmation and the not-configured and not-applicable states.
 */
package io.brilavio.ui

import com.intellij.ui.InlineBanner
import io.brilavio.BrilaVioBundle.message
import io.brilavio.model.DependencyMatch
import io.brilavio.model.MatchType
import io.brilavio.model.VersionDelta
import io.brilavio.services.BrilaVioSettingsState
import io.brilavio.testing.LocalRegistryServer
import io.brilavio.testing.TestProjects
import io.brilavio.testing.TestProjects.packageJson
import io.brilavio.ui.components.SmallActionButton
import io.brilavio.ui.paths.DependencyPathTreeItem
import java.awt.Container
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JLabel
import javax.swing.JSplitPane
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumingThat
import org.junit.jupiter.api.Test

/**
 * Checks what the Used By tab lists for an opened package in RadarToolWindows built on temporary
 * workspaces. One test covers a normal scan with direct, dev and transitive users, branch cells
 * and the paths tree. Another covers a root with more candidates than the limit, which waits for
 * the banner's confirmation before scanning. The last covers the empty states of a private package
 * and of a package with no usable root. Each test writes package.json files, opens the window,
 * then polls rows, banners and the empty text through the RadarToolWindow.Tab helpers.
 */
class DependencyToolWindowPanelUsedByTest {
    /**
     * Serves the registry the libraries' .npmrc names, and is closed after every test.
     */
    private val registry = LocalRegistryServer()

    @AfterEach
    fun stop() = registry.close()

    /** The opened package, with an .npmrc naming the local registry so its publication check stays on this machine. */
    private fun library(dir: Path, json: String = packageJson("demo-lib", "1.2.0")) =
        TestProjects.write(dir, "package.json" to json, ".npmrc" to registry.npmrc())

    /**
     * Settings whose projects root is the workspace, so every sibling folder is a candidate.
     */
    private fun root(ws: Path) = BrilaVioSettingsState(projectsRootDirectory = ws.toString())

    @Test
    fun `used by lists the local projects that use the package with their paths`() {
        // app-a uses demo-lib directly, bridge uses it as a dev dependency, app-t reaches it only
        // through bridge, and other does not use it.
        val ws = TestProjects.tempDir("used-by-tab")
        library(ws.resolve("lib"))
        TestProjects.write(
            ws,
            "app-a/package.json" to packageJson("app-a", dependencies = mapOf("demo-lib" to "^1.0.0")),
            "bridge/package.json" to packageJson("bridge", devDependencies = mapOf("demo-lib" to "1.2.0")),
            "app-t/package.json" to packageJson("app-t", dependencies = mapOf("bridge" to "^1.0.0")),
            "other/package.json" to packageJson("other"),
        )
        TestProjects.gitRepository(ws.resolve("app-a"))
        // An untracked file is enough to make app-a's branch show as dirty.
        Files.writeString(ws.resolve("app-a/notes.txt"), "uncommitted\n")
        TestProjects.gitRepository(ws.resolve("bridge"))
        // bridge leaves main for feature/x, so the two branch cells differ.
        TestProjects.git(ws.resolve("bridge"), "switch", "-q", "-c", "feature/x")
        RadarToolWindow(ws.resolve("lib"), root(ws)).use { radar ->
            val window = radar.usedBy
            // The project without the package is left out of the list.
            window.waitForRows(setOf("app-a", "bridge", "app-t"))
            // Rows are keyed by project name; each name appears once here.
            val rows = window.rows().associateBy { it.projectName }
            // The test expects ^1.0.0 against the package's 1.2.0 to be minor behind, and the
            // exact 1.2.0 in bridge to be up to date.
            assertEquals(MatchType.DIRECT to VersionDelta.MINOR_BEHIND, rows.getValue("app-a").let { it.matchType to it.versionDelta })
            assertEquals(MatchType.DIRECT to VersionDelta.UP_TO_DATE, rows.getValue("bridge").let { it.matchType to it.versionDelta })
            assertEquals(MatchType.TRANSITIVE, rows.getValue("app-t").matchType)
            val table = window.table
            onEdt {
                // Column 2 shows the branch, marked dirty for app-a; column 1 shows the declared
                // range.
                assertEquals(message("branch.dirty", "main"), table.getValueAt(window.row("app-a"), 2))
                assertEquals("feature/x", table.getValueAt(window.row("bridge"), 2))
                assertEquals("^1.0.0", table.getValueAt(window.row("app-a"), 1))
                val dirtyCell = table.getCellRect(window.row("app-a"), 2, true)
                val hover = MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0, dirtyCell.centerX.toInt(), dirtyCell.centerY.toInt(), 0, false)
                // A mouse move over the dirty cell gives the table's tooltip for that cell.
                assertEquals(message("branch.dirty.tooltip"), table.getToolTipText(hover))
            }

            // Selecting the transitive row shows its path app-t → bridge → demo-lib in the details pane.
            onEdt { window.row("app-t").let { table.setRowSelectionInterval(it, it) } }
            // The details pane is the lower part of the only split pane in the results.
            val details = onEdt { window.results.descendants().filterIsInstance<JSplitPane>().single().bottomComponent as Container }
            val tree = onEdt { details.descendants().filterIsInstance<JTree>().single() }
            // Polled because the tree fills after the selection changes.
            waitUntil(10_000, "the paths tree") { onEdt { details.isShowing && tree.rowCount > 0 } }
            // Row 0 is the summary node, whose item holds the route from the project to the
            // package.
            val summary = onEdt { ((tree.getPathForRow(0).lastPathComponent as DefaultMutableTreeNode).userObject as DependencyPathTreeItem).route }
            assertEquals(listOf("app-t", "bridge", "demo-lib"), summary)
            // Clicks the details button with the given tooltip and returns the tree's row count
            // right after.
            fun press(tooltip: String) = onEdt {
                details.descendants().filterIsInstance<SmallActionButton>().single { it.toolTipText == message(tooltip) }.doClick()
                tree.rowCount
            }
            // Expanding shows the summary plus one row for each of the three packages; collapsing
            // leaves only the summary.
            assertEquals(4, press("dependency.paths.expand.all"), "the summary and the three packages of the path")
            assertEquals(1, press("dependency.paths.collapse.all"))
        }
    }

    @Test
    fun `more than ten candidates wait for the large scan to be confirmed`() {
        // The 11 apps plus lib's own folder make the 12 candidates the message reports.
        val ws = TestProjects.tempDir("used-by-large")
        library(ws.resolve("lib"))
        (1..11).forEach { TestProjects.write(ws, "app-$it/package.json" to packageJson("app-$it", dependencies = mapOf("demo-lib" to "1.2.0"))) }
        RadarToolWindow(ws.resolve("lib"), root(ws)).use { radar ->
            val window = radar.usedBy
            val title = message("status.scan.confirmation.title")
            waitUntil(60_000, "the large-scan warning") { window.banners().any { title in it } }
            // The empty text is compared with runs of whitespace collapsed to single spaces, as
            // emptyText returns it.
            assertEquals(message("status.scan.confirmation.empty", 12, ws.toString()).replace(Regex("\\s+"), " "), window.emptyText())
            // Nothing is listed until the scan is confirmed.
            assertEquals(emptyList<DependencyMatch>(), window.rows())

            // The warning's action confirms the root; the approval reaches the panel, which scans.
            onEdt {
                val link = window.results.descendants().filterIsInstance<InlineBanner>().single { it.isShowing }
                    .descendants().filterIsInstance<JLabel>().single { it.text == message("status.scan.confirmation.action") }
                // A click on the link label of the only showing banner confirms the root.
                link.dispatchEvent(MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1))
            }
            window.waitForRows((1..11).map { "app-$it" }.toSet())
            // The warning is gone once the rows are there.
            assertTrue(window.banners().none { title in it })
        }
    }

    @Test
    fun `a private package and a missing projects root show why nothing is listed`() {
        val ws = TestProjects.tempDir("used-by-private")
        // The package is private, so it is not applicable even though app depends on it.
        library(ws.resolve("secret"), packageJson("secret-lib", private = true))
        TestProjects.write(ws, "app/package.json" to packageJson("app", dependencies = mapOf("secret-lib" to "1.0.0")))
        RadarToolWindow(ws.resolve("secret"), root(ws)).use { radar ->
            val window = radar.usedBy
            val notApplicable = message("dependency.used.by.not.applicable", "secret-lib")
            waitUntil(60_000, "the not-applicable text") { window.emptyText() == notApplicable }
            // The same reason shows both as the table's empty text and in a banner.
            assertTrue(window.banners().any { notApplicable in it })
            assertEquals(emptyList<DependencyMatch>(), window.rows())
        }

        // Without a root in the settings the package's parent folder is used, unless that is the file-system root.
        assumingThat(Files.isWritable(Path.of("/"))) {
            // A folder directly under the file-system root, so its parent folder cannot serve as
            // the root.
            val top = Files.createTempDirectory(Path.of("/"), "radar-unconfigured")
            try {
                library(top)
                // Default settings, so no projects root is configured.
                RadarToolWindow(top).use { radar ->
                    val window = radar.usedBy
                    waitUntil(60_000, "the not-configured banner") { window.banners().any { message("status.configure.root.title") in it } }
                    assertTrue(window.banners().any { message("status.configure.root") in it })
                    // The table shows the plain empty text while the banner explains the missing
                    // root.
                    assertEquals(message("results.empty.used.by"), window.emptyText())
                }
            } finally {
                // Deleted in finally, so the folder goes even if a check fails.
                top.toFile().deleteRecursively()
            }
        }
    }
}
