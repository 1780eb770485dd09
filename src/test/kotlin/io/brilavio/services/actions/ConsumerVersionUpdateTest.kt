/*
 * Tests the editors that change a consumer project's dependency declarations.
 * ConsumerDependencyVersionEditor picks targets from registry data, by update mode or by the
 * latest tag, and rewrites references in manifest text. ConsumerResolutionEditor rewrites
 * resolution rules, and ConsumerManifestDocumentEditor applies such a text transform to
 * package.json on the EDT. The manifest mixes spacing styles so the checks show that only version
 * values change and the formatting survives. Refusals surface as IllegalArgumentException
 * messages.
 */
package io.brilavio.services.actions

import io.brilavio.model.ConsumerDependencyInfo
import io.brilavio.model.DependencyMatch
import io.brilavio.model.MatchType
import io.brilavio.model.RegistryLoadState
import io.brilavio.model.VersionDelta
import io.brilavio.testing.TestProjects
import io.brilavio.ui.onEdt
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files
import java.nio.file.Path

class ConsumerVersionUpdateTest {
    private val manifest = """
        {
          "name": "app",
          "version": "1.0.0",
          "dependencies": {
            "lib-a": "^1.2.0",
            "lib-b":"~2.0.1"
          },
          "devDependencies": { "lib-c": "1.0.0" },
          "resolutions": {
            "**/lib-d": "1.0.0"
          }
        }
    """.trimIndent() + "\n"

    /**
     * This helper builds a direct DependencyMatch with READY registry data. latest defaults to the
     * last listed version, and setting direct to false makes the dependency transitive.
     */
    private fun match(
        root: Path,
        name: String,
        section: String,
        reference: String,
        versions: List<String>,
        latest: String = versions.last(),
        direct: Boolean = true,
    ) = DependencyMatch(
        projectName = name,
        projectPath = root,
        dependencyVersion = reference,
        currentVersion = "",
        branch = "main",
        isDirty = false,
        matchType = MatchType.DIRECT,
        versionDelta = VersionDelta.UNKNOWN,
        consumerDependency = ConsumerDependencyInfo(
            ownerRoot = root,
            sections = setOf(section),
            reference = reference,
            registryName = name,
            registryState = RegistryLoadState.READY,
            availableVersions = versions,
            distTags = mapOf("latest" to latest),
            direct = direct,
        ),
    )

    @Test
    fun `major, minor, latest, a chosen version and a resolution pin rewrite only their values`() {
        val root = TestProjects.write(TestProjects.tempDir(), "package.json" to manifest)
        val path = root.resolve("package.json")
        val project = TestProjects.openProject(root)
        val a = match(root, "lib-a", "dependencies", "^1.2.0", listOf("1.2.0", "1.3.0", "2.1.0", "3.0.0-rc.1"))
        val b = match(root, "lib-b", "dependencies", "~2.0.1", listOf("2.0.1", "2.4.0", "2.5.0-beta.1", "3.0.0"))
        val c = match(root, "lib-c", "devDependencies", "1.0.0", listOf("1.0.0", "1.5.0", "2.0.0-next.0"), latest = "1.5.0")
        // MAJOR on ^1.2.0 yields 2.1.0, passing over the pre-release 3.0.0-rc.1. MINOR on ~2.0.1
        // yields 2.4.0, staying within 2.x and skipping 2.5.0-beta.1. Latest on lib-c follows the
        // tag to 1.5.0, not the higher 2.0.0-next.0.
        val major = ConsumerDependencyVersionEditor.changes(listOf(a), ConsumerUpdateMode.MAJOR)
        val minor = ConsumerDependencyVersionEditor.changes(listOf(b), ConsumerUpdateMode.MINOR)
        val latest = ConsumerDependencyVersionEditor.latestChanges(listOf(c))
        assertEquals(listOf("2.1.0", "2.4.0", "1.5.0"), (major + minor + latest).map { it.version })

        onEdt {
            // update must report that it changed the document.
            assertTrue(ConsumerManifestDocumentEditor.update(project, path) {
                ConsumerDependencyVersionEditor.updateAll(it, major + minor + latest)
            })
        }
        // Each operator survives: caret stays caret, tilde stays tilde, and an exact pin stays
        // exact.
        val afterModes = manifest.replace("^1.2.0", "^2.1.0").replace("~2.0.1", "~2.4.0")
            .replace("\"lib-c\": \"1.0.0\"", "\"lib-c\": \"1.5.0\"")
        assertEquals(afterModes, Files.readString(path))

        // The reference is set to ^2.1.0 to match the file after the first edit. 2.0.3 is a chosen
        // target that is not among the listed versions.
        val chosen = ConsumerDependencyVersionEditor.Change("lib-a", a.consumerDependency!!.copy(reference = "^2.1.0"), "2.0.3")
        onEdt {
            // The dependency edit and the resolution edit run in one update, each working on the
            // previous result.
            ConsumerManifestDocumentEditor.update(project, path) { text ->
                ConsumerResolutionEditor.update(
                    ConsumerDependencyVersionEditor.updateAll(text, listOf(chosen)),
                    "lib-d",
                    "1.1.0",
                    mapOf("**/lib-d" to "1.0.0"),
                )
            }
        }
        val expected = afterModes.replace("^2.1.0", "^2.0.3")
            .replace("\"**/lib-d\": \"1.0.0\"\n", "\"**/lib-d\": \"1.1.0\",\n    \"lib-d\": \"1.1.0\"\n")
        assertEquals(expected, Files.readString(path))
    }

    @Test
    fun `stale, transitive, unknown and mixed selections are refused`() {
        val root = Path.of("app")
        val a = match(root, "lib-a", "dependencies", "^1.2.0", listOf("1.2.0", "2.0.0"))
        // Returns the message of the expected IllegalArgumentException, or an empty string if it
        // has none.
        fun refusal(action: () -> Unit) = assertThrows<IllegalArgumentException>(action).message.orEmpty()

        // Transitive dependencies are refused, and the message points to the parent package.
        assertTrue(refusal { ConsumerDependencyVersionEditor.changes(listOf(a.copy(consumerDependency = a.consumerDependency!!.copy(direct = false))), ConsumerUpdateMode.MAJOR) }
            .contains("update the parent package"))
        // The latest dist-tag must be among the listed versions.
        assertTrue(refusal { ConsumerDependencyVersionEditor.latestChanges(listOf(match(root, "lib-a", "dependencies", "^1.2.0", listOf("1.2.0"), latest = "9.0.0"))) }
            .contains("no known latest target"))
        val other = match(Path.of("other"), "lib-b", "dependencies", "^1.0.0", listOf("1.0.0", "2.0.0"))
        // Matches from two consumer roots cannot be edited together.
        assertEquals("Selected dependencies must belong to the same consumer project.",
            refusal { ConsumerDependencyVersionEditor.changes(listOf(a, other), ConsumerUpdateMode.MAJOR) })
        val change = ConsumerDependencyVersionEditor.changes(listOf(a), ConsumerUpdateMode.MAJOR).single()
        // The file now reads ^1.9.0 while the change expects ^1.2.0, so the edit is refused rather
        // than overwriting a newer declaration.
        assertTrue(refusal { ConsumerDependencyVersionEditor.updateAll(manifest.replace("^1.2.0", "^1.9.0"), listOf(change)) }
            .contains("declaration changed"))
        assertTrue(refusal { ConsumerResolutionEditor.update(manifest, "lib-d", "1.1.0", emptyMap()) }
            .contains("Resolution rules changed"))
    }

    @Test
    fun `new references keep their operator and npm alias and refuse local sources`() {
        // Only the version changes; the tilde is kept.
        assertEquals("~2.0.0", ConsumerDependencyVersionEditor.updatedReference("~1.4.2", "2.0.0"))
        // A compound range cannot keep its shape and becomes the exact version.
        assertEquals("2.0.0", ConsumerDependencyVersionEditor.updatedReference(">=1.0.0 <2", "2.0.0"))
        // The npm alias prefix is kept, and only its inner caret range is updated.
        assertEquals("npm:@scope/real@^2.0.0", ConsumerDependencyVersionEditor.updatedReference("npm:@scope/real@^1.0.0", "2.0.0"))
        // A file: source has no registry version to move to and is refused.
        assertThrows<IllegalArgumentException> { ConsumerDependencyVersionEditor.updatedReference("file:../lib", "2.0.0") }
    }
}
