/*
 * Runs a consumer-mode scan of a small npm project that has a package-lock, and checks the rows
 * the scan produces. The test writes the shop project and a git checkout of left-pad side by side
 * in one temporary folder. It points the settings' projects root at that folder, opens shop, and
 * calls DependencyScanController.scan with consumerMode = true. It then checks row order, that a
 * name declared twice gives one row, resolved versions from the lockfile, the local checkout with
 * its branch, and the resolutions entry read from package.json.
 */
package io.brilavio.services.scanning

import com.intellij.openapi.components.service
import io.brilavio.model.ConsumerResolution
import io.brilavio.model.LocalDependencyProject
import io.brilavio.model.MatchType
import io.brilavio.services.BrilaVioSettingsService
import io.brilavio.services.NpmDependencyScannerService
import io.brilavio.testing.TestProjects
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConsumerScanTest {
    @Test
    fun `consumer scan lists direct and transitive dependencies from package-lock`() = runBlocking {
        val ws = TestProjects.tempDir("consumer")
        val shop = TestProjects.write(
            ws.resolve("shop"),
            "package.json" to """
                {"name": "shop", "version": "1.0.0", "private": true,
                 "dependencies": {"left-pad": "^1.3.0", "chalk": "^4.1.0"},
                 "devDependencies": {"chalk": "^4.1.0"},
                 "resolutions": {"ansi-styles": "4.3.0"}}
            """.trimIndent(),
            "package-lock.json" to """
                {"name": "shop", "lockfileVersion": 3, "packages": {
                  "": {"name": "shop", "dependencies": {"left-pad": "^1.3.0", "chalk": "^4.1.0"}, "devDependencies": {"chalk": "^4.1.0"}},
                  "node_modules/left-pad": {"version": "1.3.0"},
                  "node_modules/chalk": {"version": "4.1.2", "dependencies": {"ansi-styles": "^4.1.0", "supports-color": "^7.1.0"}},
                  "node_modules/ansi-styles": {"version": "4.3.0", "dependencies": {"color-convert": "^2.0.1"}},
                  "node_modules/color-convert": {"version": "2.0.1"},
                  "node_modules/supports-color": {"version": "7.2.0"}}}
            """.trimIndent(),
        )
        // A local checkout of one dependency, in a git repository beside the project.
        val leftPad = TestProjects.gitRepository(TestProjects.write(ws.resolve("left-pad"), "package.json" to TestProjects.packageJson("left-pad", "1.3.0")))
        val settings = BrilaVioSettingsService.getInstance()
        // The projects root is the shared workspace folder, and the localProjects check below
        // expects the left-pad checkout under it to be found.
        settings.updateFrom(settings.snapshot().copy(projectsRootDirectory = ws.toString(), skipLargeScanConfirmation = false))
        val project = TestProjects.openProject(shop)

        val outcome = DependencyScanController(project, project.service<NpmDependencyScannerService>(), settings).scan(null, consumerMode = true)

        // assertInstanceOf returns the value already cast, so the later checks read Success fields
        // directly.
        val success = assertInstanceOf(DependencyScanController.Outcome.Success::class.java, outcome)
        assertNull(success.pendingLocalScan)
        // The transitive part is in reachability order, not file order: chalk's own dependencies
        // ansi-styles and supports-color come before color-convert, which is reached only through
        // ansi-styles, although the lockfile lists color-convert before supports-color.
        assertEquals(
            listOf("left-pad", "chalk", "ansi-styles", "supports-color", "color-convert"),
            success.matches.map { it.projectName },
            "direct rows in declaration order, then the lockfile's other packages",
        )
        val rows = success.matches.associateBy { it.projectName }
        val chalk = rows.getValue("chalk")
        val chalkInfo = chalk.consumerDependency!!
        // dependencyVersion is the declared range ^4.1.0, while the locked 4.1.2 shows up only in
        // resolvedVersions.
        assertEquals(MatchType.DIRECT to "^4.1.0", chalk.matchType to chalk.dependencyVersion)
        // chalk is declared under both dependencies and devDependencies with the same range, yet
        // yields a single row that carries both section names.
        assertEquals(setOf("dependencies", "devDependencies"), chalkInfo.sections, "one row for a name declared twice")
        assertEquals(setOf("4.1.2"), chalkInfo.resolvedVersions)
        assertTrue(chalkInfo.direct)
        // The resolutions block in package.json names only ansi-styles, so chalk has no resolution
        // entry.
        assertEquals(emptyList<ConsumerResolution>(), chalkInfo.resolutions)

        val pad = rows.getValue("left-pad").consumerDependency!!
        assertEquals(setOf("1.3.0"), pad.resolvedVersions)
        // The checkout path comes from gitRepository, "1.3.0" is its package.json version, and
        // "main" is the branch gitRepository creates.
        assertEquals(listOf(LocalDependencyProject(leftPad, "1.3.0", "main", false)), pad.localProjects)
        assertEquals("main", rows.getValue("left-pad").branch)

        val ansi = rows.getValue("ansi-styles")
        val ansiInfo = ansi.consumerDependency!!
        // 4.3.0 is both the resolutions pin and the locked version, so this check cannot tell
        // which of the two the row reports.
        assertEquals(MatchType.TRANSITIVE to "4.3.0", ansi.matchType to ansi.dependencyVersion)
        // ansi-styles is reached only through chalk, which is declared in both sections, so both
        // sections carry over as origins.
        assertEquals(setOf("dependencies", "devDependencies"), ansiInfo.originSections)
        assertEquals(setOf("4.3.0"), ansiInfo.resolvedVersions)
        // The resolution records which package.json declared it.
        assertEquals(listOf(ConsumerResolution("ansi-styles", "4.3.0", shop.resolve("package.json"))), ansiInfo.resolutions)
        assertEquals(shop.resolve("package-lock.json"), ansiInfo.graph!!.lockfile)
        // drop(2) skips left-pad and chalk, the two direct rows, relying on the order checked
        // above.
        assertTrue(success.matches.drop(2).all { it.consumerDependency!!.direct.not() && it.matchType == MatchType.TRANSITIVE }, "transitive rows are not direct")
        // left-pad is declared only under dependencies, unlike chalk.
        assertEquals(setOf("dependencies"), pad.sections)
    }
}
