/*
 * The Used By tab's row menu as the user opens it (a row's ⋮ button, or a right click on a selection):
 * open the project, copy the branch, the git submenu (switch, new branch, new worktree), a
 * configured action with an argument prompt, exclusion of the project folder, and for a selection
 * of rows the bulk branch, the bulk action and clearing the selection. Dialogs are answered from
 * another thread.
 */
package io.brilavio.ui

import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.ProjectManager
import io.brilavio.BrilaVioBundle.message
import io.brilavio.model.ConfiguredActionArgumentState
import io.brilavio.model.ConfiguredActionState
import io.brilavio.services.BrilaVioSettingsService
import io.brilavio.services.BrilaVioSettingsState
import io.brilavio.testing.LocalRegistryServer
import io.brilavio.testing.TestProjects
import io.brilavio.testing.TestProjects.packageJson
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.event.MouseEvent
import java.nio.file.Path
import javax.swing.JList
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JWindow
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Drives the Used By tab's row menus against real git repositories and a local registry, on a
 * window built by open(). Each step calls choose to open a menu and queue a click on one entry. It
 * then answers any dialog that click opens, with pickStartPoint or answerDialog. Finally it polls
 * until git, the clipboard, the open projects, the journal or the settings show the change.
 * Because the click is only queued, choose must come before the answers it needs, and each later
 * step relies on the state the earlier ones left.
 */
class DependencyToolWindowPanelRowMenuTest {
    /**
     * Serves demo-lib's registry through the .npmrc written into lib, and is closed after every
     * test in stop.
     */
    private val registry = LocalRegistryServer()
    /**
     * A field, so with JUnit's default per-method lifecycle each test builds its projects in a
     * fresh folder.
     */
    private val ws = TestProjects.tempDir("row-menu")
    /**
     * The escaped placeholders reach the action as written: ${word} is filled from the one
     * argument prompt and ${projectName} per row, so answering "hello" on app-a yields "said-hello
     * app-a". availableInBulk lets it appear in the menu of several rows.
     */
    private val say = ConfiguredActionState(
        "Say", "echo said-\${word} \${projectName}", availableInBulk = true,
        arguments = listOf(ConfiguredActionArgumentState("word", "Word")),
    )

    /**
     * Only the registry is closed here; each test closes its window through use.
     */
    @AfterEach
    fun stop() = registry.close()

    /** demo-lib, used by app-a and app-b, two git repositories on main (app-a also has a branch dev). */
    private fun open(): RadarToolWindow {
        // The .npmrc points lib at the local registry, so its publication check stays on this
        // machine.
        TestProjects.write(ws, "lib/package.json" to packageJson("demo-lib", "1.2.0"), "lib/.npmrc" to registry.npmrc())
        listOf("app-a", "app-b").forEach { name ->
            TestProjects.write(ws, "$name/package.json" to packageJson(name, dependencies = mapOf("demo-lib" to "^1.0.0")))
            // Making each app a git repository gives the row a branch column and the git submenu
            // something to act on.
            TestProjects.gitRepository(ws.resolve(name))
        }
        // Creates dev without switching to it, so app-a stays on main until the local-branches
        // entry checks dev out.
        TestProjects.git(ws.resolve("app-a"), "branch", "dev")
        // The projects root is the workspace and say is the only configured action; waiting for
        // exactly app-a and app-b means lib itself is never listed as a user.
        return RadarToolWindow(ws.resolve("lib"), BrilaVioSettingsState(projectsRootDirectory = ws.toString(), actions = listOf(say)))
            .also { it.usedBy.waitForRows(setOf("app-a", "app-b")) }
    }

    /**
     * Reads the checked-out branch from git itself, to compare with what the panel shows after its
     * rescan.
     */
    private fun head(name: String) = TestProjects.git(ws.resolve(name), "rev-parse", "--abbrev-ref", "HEAD").trim()

    /**
     * Clicks the ⋮ button of one row, or right-clicks the first of several (selecting them all first), and clicks the
     * entry at [path] of the menu that opens.
     */
    private fun RadarToolWindow.choose(rows: List<String>, vararg path: String) = with(usedBy) {
        onEdt {
            // Starts from no selection, so an earlier step's rows cannot join this menu's
            // selection.
            table.clearSelection()
            if (rows.size > 1) {
                // row gives view indices; each row is added as a one-row interval so the rows need
                // not be adjacent.
                rows.forEach { row(it).let { index -> table.addRowSelectionInterval(index, index) } }
                val cell = table.getCellRect(row(rows.first()), 0, true)
                // A right press (BUTTON3, popup trigger true) inside the first row's column 0
                // opens the selection's menu.
                table.dispatchEvent(MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 40, cell.y + 5, 1, true, MouseEvent.BUTTON3))
            } else {
                // Column 3 holds the ⋮ button; a press and a release at its centre open the single
                // row's menu.
                val cell = table.getCellRect(row(rows.single()), 3, true)
                listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED).forEach { id ->
                    table.dispatchEvent(MouseEvent(table, id, 0, 0, cell.centerX.toInt(), cell.centerY.toInt(), 1, false, MouseEvent.BUTTON1))
                }
            }
        }
        // Polls every window for a showing popup menu, since it appears after the queued events
        // are handled.
        val popup = waitFor("the row menu") {
            onEdt { Window.getWindows().flatMap { it.descendants() }.filterIsInstance<JPopupMenu>().firstOrNull { it.isShowing } }
        }
        val item = onEdt {
            var items = popup.components.filterIsInstance<JMenuItem>()
            // Each text must match exactly one item at the current level, and a JMenu replaces
            // that level with its own items. For example, (git, local branches, "dev") steps from
            // the top menu into two submenus. The fold keeps only the last item found.
            val found = path.fold<String, JMenuItem?>(null) { _, text ->
                items.single { it.text == text }.also { if (it is JMenu) items = it.menuComponents.filterIsInstance<JMenuItem>() }
            }!!
            // A disabled entry would make the queued click do nothing, so it is checked here.
            assertTrue(found.isEnabled, "${path.last()} is enabled")
            // Hidden before the click so the next choose, which takes the first showing popup,
            // cannot find this one.
            popup.isVisible = false
            found
        }
        // A dialog the entry opens blocks the event queue, so the click is queued and the test answers it.
        SwingUtilities.invokeLater { item.doClick() }
    }

    /** Picks the first entry (the current commit) in the branch start-point chooser. */
    private fun pickStartPoint() {
        // The chooser's list lives in a showing JWindow, not in a dialog.
        val list = waitFor("the start-point chooser") {
            onEdt { Window.getWindows().filterIsInstance<JWindow>().filter { it.isShowing }.flatMap { it.descendants() }.filterIsInstance<JList<*>>().firstOrNull() }
        }
        // Queued like the menu click, so a dialog the pick opens does not hold up the test thread.
        SwingUtilities.invokeLater {
            val cell = list.getCellBounds(0, 0)
            // A release two pixels inside the first cell picks the first entry.
            list.dispatchEvent(MouseEvent(list, MouseEvent.MOUSE_RELEASED, 0, 0, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1))
        }
    }

    /**
     * Matching on the path as well as the name keeps single() from failing if a worktree of app-a,
     * which has the same package name, is also listed.
     */
    private fun RadarToolWindow.branchOf(name: String) = onEdt { usedBy.rows().single { it.projectName == name && it.projectPath == ws.resolve(name) }.branch }

    /**
     * A project counts as open when its base path equals the given path as a string.
     */
    private fun isOpen(path: Path) = ProjectManager.getInstance().openProjects.any { it.basePath == path.toString() }

    @Test
    fun `the menu of one row opens, copies, runs git and actions and excludes the project`() = open().use { window ->
        window.choose(listOf("app-a"), message("table.action.open"))
        // Opening the project is polled, because the menu click was only queued.
        waitUntil(30_000, "app-a open") { isOpen(ws.resolve("app-a")) }

        window.choose(listOf("app-a"), message("table.action.copy.branch"))
        // Expects main because app-a has not yet left it.
        waitUntil(10_000, "the branch on the clipboard") { CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor) == "main" }

        val git = message("git.branches.action")
        window.choose(listOf("app-a"), git, message("git.local.branches"), "dev")
        // Waits for both git and the panel's row, so the row must have been rescanned, not only
        // the repository switched.
        waitUntil(30_000, "app-a on dev, rescanned") { head("app-a") == "dev" && window.branchOf("app-a") == "dev" }
        // The journal header names the command, the project and its exit code.
        assertTrue("git checkout dev · app-a · exit 0" in window.journal().toString())

        window.choose(listOf("app-a"), git, message("git.new.branch"))
        pickStartPoint()
        // The branch is created from the commit chosen above, app-a's current one on dev.
        answerDialog(message("git.new.branch.create"), "feature/one")
        waitUntil(30_000, "app-a on feature/one, rescanned") { head("app-a") == "feature/one" && window.branchOf("app-a") == "feature/one" }

        window.choose(listOf("app-a"), git, message("git.worktrees"), message("git.new.worktree"))
        // The worktree named wt becomes the folder app-a-wt beside app-a and is opened as a
        // project.
        answerDialog("OK", "wt")
        val worktree = ws.resolve("app-a-wt")
        waitUntil(30_000, "the worktree, opened") { isOpen(worktree) }
        // A line of git worktree list starts with the worktree's path and a space and ends with
        // its branch in brackets.
        assertTrue(TestProjects.git(ws.resolve("app-a"), "worktree", "list").lines().any { it.startsWith("$worktree ") && it.endsWith("[wt]") })

        window.choose(listOf("app-a"), say.name)
        // The one prompt answer fills ${word}.
        answerDialog("OK", "hello")
        waitUntil(30_000, "the action's output in the journal") { "said-hello app-a" in window.journal().toString() }

        window.choose(listOf("app-b"), message("exclude.title"), message("exclude.project"))
        // Yes confirms the exclusion dialog.
        answerDialog("Yes")
        waitUntil(30_000, "app-b excluded and gone") { window.usedBy.rows().none { it.projectName == "app-b" } }
        // The excluded list holds exactly app-b's folder.
        assertEquals(listOf(ws.resolve("app-b").toString()), BrilaVioSettingsService.getInstance().snapshot().excludedDirectories)
    }

    /**
     * The bulk entries act on each selected row with one set of answers.
     */
    @Test
    fun `the menu of several rows creates a branch in each, runs an action on each and clears the selection`() = open().use { window ->
        val both = listOf("app-a", "app-b")
        // Both rows are selected and the first is right-clicked.
        window.choose(both, message("git.new.branch.bulk"))
        pickStartPoint()
        answerDialog(message("git.new.branch.create"), "bulk/two")
        // Each repository must be on bulk/two in git and in its rescanned row.
        waitUntil(30_000, "both on bulk/two") { both.all { head(it) == "bulk/two" && window.branchOf(it) == "bulk/two" } }

        window.choose(both, say.name)
        answerDialog("OK", "hi")
        // One answer "hi" gives one run per row, each with its own project name.
        waitUntil(30_000, "the output of both runs in the journal") { window.journal().toString().let { "said-hi app-a" in it && "said-hi app-b" in it } }

        window.choose(both, message("context.clear.selection"))
        // Only the table's selection is checked.
        waitUntil(10_000, "no selection") { onEdt { window.usedBy.table.selectedRowCount == 0 } }
    }
}
