/*
 * Drives publication end to end against a LocalRegistryServer: telling published versions from
 * unpublished ones, running a custom publish command through nvm when the login shell is not a
 * POSIX shell, and a recursive session that publishes a library and then a consumer rebuilt
 * against it. Projects are written to temporary folders and opened as IDE projects. The session
 * test follows the panel's order of calls: a scan for consumers, the target's git state, a plan, a
 * session, a version change and then the run.
 */
package io.brilavio.services

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.components.service
import io.brilavio.configuration.NpmPublishTagSuggester
import io.brilavio.services.NpmPublicationStatusService.Status
import io.brilavio.services.actions.ProcessCommandRunner
import io.brilavio.services.actions.RecursivePublicationPlanner
import io.brilavio.services.actions.RecursivePublicationSession
import io.brilavio.services.scanning.DependencyScanController
import io.brilavio.testing.LocalRegistryServer
import io.brilavio.testing.TestProjects
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NpmPublicationTest {
    /**
     * One server per test instance; stop closes it after each test.
     */
    private val server = LocalRegistryServer()

    @AfterEach
    fun stop() = server.close()

    @Test
    fun `check tells a published version from an unpublished one and an unknown package`() {
        server.addVersion("lib-a", "1.0.0")
        val root = server.publicPackage(TestProjects.tempDir(), "lib-a", "1.0.0")
        val project = TestProjects.openProject(root)
        // This local helper asks the status service for one name and version against the server's
        // URL and keeps only the status.
        fun check(name: String, version: String) =
            NpmPublicationStatusService.check(project, root, null, null, name, version, server.url).status

        assertEquals(Status.PUBLISHED, check("lib-a", "1.0.0"))
        assertEquals(Status.NOT_PUBLISHED, check("lib-a", "1.1.0"))
        // A package the registry has never seen is reported as NOT_PUBLISHED rather than as an
        // error.
        assertEquals(Status.NOT_PUBLISHED, check("nobody", "1.0.0"))

        // npm warns of an unknown .npmrc key before its pretty-printed list of both versions.
        server.addVersion("lib-a", "1.1.0")
        // APPEND keeps the existing .npmrc content and only adds the unknown key.
        Files.writeString(root.resolve(".npmrc"), "release-channel=beta\n", StandardOpenOption.APPEND)
        // The check must still find 1.1.0 in npm's output even though a warning comes before the
        // version list.
        assertEquals(Status.PUBLISHED, check("lib-a", "1.1.0"))
    }

    @Test
    fun `a custom publish command runs through the project's nvm version under a POSIX shell`() {
        // nvm.sh defines the nvm function; this one runs the command after `exec --silent <version>`.
        // The login shell is one that cannot read POSIX scripts.
        val home = TestProjects.write(
            TestProjects.tempDir("home"),
            ".nvm/nvm.sh" to "nvm() { shift 3; \"\$@\"; }\n",
            "bin/fish" to "#!/bin/sh\necho 'fish: Unsupported use of \$1' >&2\nexit 127\n",
        )
        // The fake fish must be executable to stand as SHELL. Because it prints an error and exits
        // with 127, a clean exit 0 with the expected output shows the command did not go through
        // it.
        home.resolve("bin/fish").toFile().setExecutable(true)
        // The .nvmrc is what routes the command through nvm.sh from the overridden HOME.
        val root = TestProjects.write(TestProjects.tempDir(), "package.json" to TestProjects.packageJson("lib-a"), ".nvmrc" to "20\n")
        // The template's tag placeholder is filled with "next". The non-null assertion relies on
        // publish returning null only when no command form exists.
        val command = PackageManagerCommandFactory.publish("npm", null, "next", "node -e \"console.log('published \${tag}')\"")!!

        // The HOME override makes the runner find the fake .nvm under the temporary home instead
        // of the real one.
        val result = ProcessCommandRunner.runPublication(
            TestProjects.openProject(root), root, null, command, 30, 5,
            environmentOverrides = mapOf("HOME" to home.toString(), "SHELL" to home.resolve("bin/fish").toString()),
        )

        // Pairing the exit code with the trimmed output checks both in one assertion.
        assertEquals(0 to "published next", result.exitCode to result.output.trim())
    }

    @Test
    fun `a session publishes lib-a, then app-b updated, installed and published against it`() = runBlocking {
        server.addVersion("lib-a", "1.0.0")
        server.addVersion("app-b", "2.0.0")
        val workspace = TestProjects.tempDir()
        // Both packages start out published at their current versions and become git repositories;
        // app-b's ^1.0.0 range on lib-a is what makes the scan find it.
        val libA = TestProjects.gitRepository(server.publicPackage(workspace.resolve("lib-a"), "lib-a", "1.0.0"))
        val appB = TestProjects.gitRepository(server.publicPackage(workspace.resolve("app-b"), "app-b", "2.0.0", mapOf("lib-a" to "^1.0.0")))
        // The IDE project is lib-a, so the scan looks for projects that use lib-a.
        val project = TestProjects.openProject(libA)

        // As the panel does: "used by" scan of lib-a, the rows chosen, a plan, a session.
        val settings = BrilaVioSettingsService.getInstance()
        // scan(null) must end in Success; assertInstanceOf then returns it with its matches.
        val outcome = DependencyScanController(project, project.service<NpmDependencyScannerService>(), settings).scan(null)
        val scan = assertInstanceOf(DependencyScanController.Outcome.Success::class.java, outcome)
        assertEquals(listOf(appB), scan.matches.map { it.projectPath })
        val targetGit = GitWorkspaceService.readState(libA, settings.snapshot().includeUntrackedFilesInDirty)
        // The plan is built from the scanned project, its consumer matches and lib-a's git state.
        val plan = RecursivePublicationPlanner.build(scan.project, scan.matches, targetGit)
        val session = RecursivePublicationSession(
            plan,
            NpmPublishTagSuggester.suggest(targetGit.branch, settings.snapshot().npmPublishTagRegex),
            settings.snapshot().includeUntrackedFilesInDirty,
            settings.snapshot().npmPublishCommand,
        )
        // Raising lib-a from 1.0.0 to 1.1.0 gives app-b a planned 2.1.0, a minor bump following
        // its dependency's minor bump.
        session.updateVersion(libA, "1.1.0")
        assertEquals("2.1.0", session.futureVersions[appB])

        val progress = mutableListOf<String>()
        // The progress callback records each "name phase" pair; the second callback is ignored.
        val result = session.run(project, { item, phase, _ -> progress += "${item.name} $phase" }, { _, _ -> })

        // result.error serves as the failure message.
        assertTrue(result.completed, result.error)
        assertEquals(setOf(RecursivePublicationSession.Phase.PUBLISHED), session.phases.values.toSet())
        assertEquals(listOf("lib-a", "app-b"), session.activePackages().map { it.name })
        // lib-a must be published before app-b installs, so the install can fetch lib-a 1.1.0 from
        // the registry.
        assertTrue(progress.indexOf("lib-a PUBLISHED") < progress.indexOf("app-b INSTALLED"), "$progress")
        val manifest = ObjectMapper().readTree(Files.readString(appB.resolve("package.json")))
        assertEquals("2.1.0", manifest.path("version").asText())
        // The dependency range is rewritten from ^1.0.0 to ^1.1.0, keeping its caret.
        assertEquals("^1.1.0", manifest.path("dependencies").path("lib-a").asText())
        assertTrue(Files.isDirectory(appB.resolve("node_modules/lib-a")))

        // The registry holds both new versions, app-b's naming the new lib-a.
        fun packument(name: String) = ObjectMapper().readTree(URI(server.url + name).toURL())
        assertTrue(packument("lib-a").path("versions").has("1.1.0"))
        assertEquals("^1.1.0", packument("app-b").path("versions").path("2.1.0").path("dependencies").path("lib-a").asText())
        // Exactly two uploads, both created, in dependency order.
        assertEquals(listOf("PUT /lib-a 201", "PUT /app-b 201"), server.requests.filter { it.startsWith("PUT") })
    }
}
