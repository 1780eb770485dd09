/*
 * Runs DependencyProjectActions against real npm and sh processes in temporary project folders.
 * Install tests serve packages from LocalRegistryServer and check node_modules contents, leftover
 * backup folders and the registry's request log; a failing clean install must leave the old
 * node_modules in place. Action tests run a shell command whose placeholders are expanded. They
 * then compare the printed lines, streamed output and log entries, and, for bulk runs, the summary
 * notification posted on the project's message bus.
 */
package io.brilavio.services

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import io.brilavio.BrilaVioBundle
import io.brilavio.model.ConfiguredActionArgumentState
import io.brilavio.model.ConfiguredActionState
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.DependencyMatch
import io.brilavio.model.MatchType
import io.brilavio.model.Publishability
import io.brilavio.model.VersionDelta
import io.brilavio.testing.LocalRegistryServer
import io.brilavio.testing.TestProjects
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import kotlin.io.path.listDirectoryEntries

class DependencyProjectActionsTest {
    /** An app with a local `file:` dependency; the .npmrc names the local registry so npm reaches no other host. */
    private fun app(registry: LocalRegistryServer): Path {
        // lib and app are sibling folders, so app's "file:../lib" points at workspace/lib.
        val workspace = TestProjects.tempDir()
        TestProjects.write(workspace, "lib/package.json" to TestProjects.packageJson("lib", "1.0.0"))
        return TestProjects.write(
            Files.createDirectories(workspace.resolve("app")),
            "package.json" to TestProjects.packageJson("app", dependencies = mapOf("lib" to "file:../lib")),
            ".npmrc" to registry.quietNpmrc(),
        )
    }

    /**
     * Opens an IDE project at root, describes it as the private app 1.0.0 and discards streamed
     * output; the result carries exitCode, command and output.
     */
    private fun install(root: Path, mode: DependencyProjectActions.InstallMode) =
        DependencyProjectActions.installProjectDependencies(
            ideProject = TestProjects.openProject(root),
            current = CurrentProjectInfo(root, "app", "1.0.0", Publishability.PRIVATE),
            mode = mode,
            outputSink = {},
        )

    /**
     * Globs the project root for backup folders; each install test expects none left over, whether
     * the run succeeded or failed.
     */
    private fun backups(root: Path) = root.listDirectoryEntries(".dependency-radar-reinstall-*")

    @Test
    fun `install runs npm and clean install replaces node_modules`() = LocalRegistryServer().use { registry ->
        val root = app(registry)
        val first = install(root, DependencyProjectActions.InstallMode.NORMAL)
        // The output is the assertion message, so a failing npm run shows its log.
        assertEquals(0, first.exitCode, first.output)
        assertEquals("npm install", first.command)
        assertTrue(Files.exists(root.resolve("node_modules/lib/package.json")))

        // A file npm knows nothing about, so its presence tells whether node_modules was replaced
        // or kept.
        val marker = Files.writeString(root.resolve("node_modules/stale.txt"), "old")
        val clean = install(root, DependencyProjectActions.InstallMode.CLEAN)
        assertEquals(0, clean.exitCode, clean.output)
        assertTrue(Files.exists(root.resolve("node_modules/lib/package.json")))
        assertFalse(Files.exists(marker), "the old node_modules is gone")
        assertEquals(emptyList<Path>(), backups(root))
    }

    @Test
    fun `failed clean install puts the old node_modules back`() = LocalRegistryServer().use { registry ->
        val root = app(registry)
        // A normal install first, so there is a node_modules for the clean install to move aside.
        assertEquals(0, install(root, DependencyProjectActions.InstallMode.NORMAL).exitCode)
        val marker = Files.writeString(root.resolve("node_modules/stale.txt"), "old")
        // The local registry has no such package, so npm fails with E404.
        Files.writeString(
            root.resolve("package.json"),
            TestProjects.packageJson("app", dependencies = mapOf("lib" to "file:../lib", "missing-pkg" to "1.0.0")),
        )

        val failed = install(root, DependencyProjectActions.InstallMode.CLEAN)
        assertNotEquals(0, failed.exitCode)
        // The marker still holding "old" shows that the earlier folder came back rather than a
        // fresh one.
        assertEquals("old", Files.readString(marker))
        assertTrue(Files.exists(root.resolve("node_modules/lib/package.json")))
        assertEquals(emptyList<Path>(), backups(root))
        // The 404 for missing-pkg shows the failure came from the registry lookup; the request
        // list is printed if not.
        assertTrue(registry.requests.any { it.startsWith("GET /missing-pkg 404") }, registry.requests.toString())
    }

    /**
     * A direct, up-to-date match; only the project name, path and branch vary between tests.
     */
    private fun match(root: Path, name: String, branch: String = "main") = DependencyMatch(
        projectName = name,
        projectPath = root,
        dependencyVersion = "^1.0.0",
        currentVersion = "1.0.0",
        branch = branch,
        isDirty = false,
        matchType = MatchType.DIRECT,
        versionDelta = VersionDelta.UP_TO_DATE,
    )

    /** Prints the placeholders it was given, one per line, then its working directory; fails when told to. */
    private val reportAction = ConfiguredActionState(
        name = "Report",
        command = """sh -c "printf '%s\n' \"$@\"; pwd; test \"$1\" != bad" sh """ +
            "%{projectName} %{projectPath} %{dependencyName} %{branch} \"%{ticket}\"".replace("%{", "\${"),
        parallel = true,
        arguments = listOf(ConfiguredActionArgumentState("ticket", "Ticket", true)),
    )

    @Test
    fun `configured action runs with its placeholders expanded`() {
        val root = TestProjects.write(TestProjects.tempDir(), "package.json" to TestProjects.packageJson("app"))
        val logs = mutableListOf<DependencyProjectActions.ActionExecutionLog>()
        val streamed = StringBuffer()

        // The ticket value fills ${ticket}, and the quotes around it in the command keep "JIRA 42"
        // one argument.
        val (exitCode, output) = DependencyProjectActions.executeConfiguredAction(
            ideProject = TestProjects.openProject(root),
            item = match(root, "app", branch = "feature/x"),
            dependencyName = "lib",
            action = reportAction,
            arguments = mapOf("ticket" to "JIRA 42"),
            logSink = { logs += it },
            outputSink = { streamed.append(it) },
        )

        assertEquals(0, exitCode, output)
        // printf prints each argument on its own line and pwd prints last, so the final line shows
        // the action ran in the project folder.
        assertEquals(listOf("app", root.toString(), "lib", "feature/x", "JIRA 42", root.toString()), output.trim().lines())
        // The streamed chunks joined together equal the returned output.
        assertEquals(output, streamed.toString())
        assertEquals(listOf(0), logs.map { it.exitCode })
        assertEquals("Report", logs.single().actionName)
    }

    @Test
    fun `bulk action with a failing project reports a partial result`() {
        val good = TestProjects.write(TestProjects.tempDir(), "package.json" to TestProjects.packageJson("good"))
        val bad = TestProjects.write(TestProjects.tempDir(), "package.json" to TestProjects.packageJson("bad"))
        val project = TestProjects.openProject(good)
        val notifications = Collections.synchronizedList(mutableListOf<Notification>())
        // The summary notification is caught by subscribing to Notifications.TOPIC on this
        // project's message bus.
        project.messageBus.connect(project).subscribe(Notifications.TOPIC, Notifications { notifications += it })
        val logs = Collections.synchronizedList(mutableListOf<DependencyProjectActions.ActionExecutionLog>())
        val outputs = Collections.synchronizedMap(mutableMapOf<String, StringBuffer>())

        DependencyProjectActions.executeBulkConfiguredAction(
            ideProject = project,
            dependencyName = "lib",
            action = reportAction,
            items = listOf(match(good, "good"), match(bad, "bad")),
            arguments = mapOf("ticket" to "T-1"),
            logSink = { logs += it },
            outputSink = { item, chunk -> outputs.getOrPut(item.projectName, ::StringBuffer).append(chunk) },
        )

        // sh -c exits with its last command, `test "$1" != bad`, so only the project named bad
        // ends with 1.
        assertEquals(mapOf("good" to 0, "bad" to 1), logs.associate { it.projectName to it.exitCode })
        // pwd runs after printf, so each output ends with that project's folder.
        assertTrue(outputs.getValue("bad").endsWith(bad.toString() + "\n"))
        assertTrue(outputs.getValue("good").startsWith("good\n"))
        val summary = notifications.single()
        assertEquals(NotificationType.WARNING, summary.type)
        assertEquals(BrilaVioBundle.message("notification.bulk.action.partial"), summary.title)
        // The content opens with the summary text built from the action name and the counts 1 and
        // 2.
        assertTrue(summary.content.startsWith(BrilaVioBundle.message("notification.bulk.action.summary", "Report", 1, 2)))
        // The content then has a line for the failing project, starting with its name.
        assertTrue(summary.content.contains("\nbad: bad\n"), summary.content)
    }
}
