/*
 * Exercises NpmPackageReadmeService and NpmPackageLinksService for a project whose .npmrc points
 * at a LocalRegistryServer. Each test instance writes a package.json that depends on lib and reads
 * the CurrentProjectInfo reported by the scanner service, which both services take in their
 * Request. One test hands over a local package folder and expects no registry traffic. The other
 * leaves the lookup to npm view against the local registry, including a package the registry does
 * not have.
 */
package io.brilavio.services

import com.intellij.openapi.components.service
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.testing.LocalRegistryServer
import io.brilavio.testing.TestProjects
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NpmPackageReadmeAndLinksTest {
    /**
     * One server per test instance; stop closes it after each test.
     */
    private val server = LocalRegistryServer()
    private val root = TestProjects.write(
        TestProjects.tempDir(),
        "package.json" to TestProjects.packageJson("app", dependencies = mapOf("lib" to "^1.0.0")),
        ".npmrc" to server.npmrc(),
    )
    private val project = TestProjects.openProject(root)
    /**
     * requireNotNull makes setup fail at once if the scanner cannot read the project written just
     * above.
     */
    private val current: CurrentProjectInfo =
        requireNotNull(project.service<NpmDependencyScannerService>().readCurrentProjectInfo())

    @AfterEach
    fun stop() = server.close()

    @Test
    fun `README and repository link come from a local package folder`() {
        // The folder holds both a plain README.txt and a Readme.md. The expected result picks the
        // markdown file despite its mixed-case name and uses that file's URI as the base for
        // relative links.
        val local = TestProjects.write(
            root.resolve("node_modules/lib"),
            "package.json" to """{"name":"lib","version":"1.0.0","repository":{"type":"git","url":"git+ssh://git@github.com/acme/lib.git"}}""",
            "README.txt" to "plain",
            "Readme.md" to "# Lib\n",
        )

        val readme = NpmPackageReadmeService.load(project, NpmPackageReadmeService.Request(current, null, listOf(local)))
        assertEquals(PackageReadme.Content("# Lib\n", local.resolve("Readme.md").toUri().toASCIIString()), readme)

        val links = NpmPackageLinksService.load(project, NpmPackageLinksService.Request(current, null, localRoots = listOf(local)))
        // The git+ssh URL, with its user and .git suffix, comes back as a plain https GitHub page.
        assertEquals(PackageLinks(repositoryUrl = "https://github.com/acme/lib"), links)
        // An empty request log shows that the local folder answered both lookups without touching
        // the registry.
        assertEquals(emptyList<String>(), server.requests)
    }

    @Test
    fun `README and repository link come from the project's registry through npm view`() {
        val repository = mapOf("type" to "git", "url" to "git+https://github.com/acme/lib.git", "directory" to "packages/lib")
        server.addVersion("lib", "1.0.0", fields = mapOf("readme" to "# Lib from the registry", "repository" to repository))

        val readme = NpmPackageReadmeService.load(project, NpmPackageReadmeService.Request(current, "lib"))
        // The link base is the raw.githubusercontent.com path at HEAD, extended with the
        // repository's directory field, so relative links in a monorepo package resolve inside its
        // own folder.
        assertEquals(
            PackageReadme.Content("# Lib from the registry", "https://raw.githubusercontent.com/acme/lib/HEAD/packages/lib/"),
            readme,
        )

        val links = NpmPackageLinksService.load(project, NpmPackageLinksService.Request(current, "lib", "1.0.0"))
        assertEquals(PackageLinks(repositoryUrl = "https://github.com/acme/lib"), links)
        // The log entry shows that npm view fetched the packument with a plain GET that succeeded;
        // the log is printed if it did not.
        assertEquals(true, server.requests.any { it == "GET /lib 200" }, "${server.requests}")

        // A package the registry does not have: npm view fails, so no README and no link.
        assertEquals(PackageReadme.Failure::class, NpmPackageReadmeService.load(project, NpmPackageReadmeService.Request(current, "gone"))::class)
        // A missing package yields empty PackageLinks. For the README, only the Failure type is
        // compared, so its message text is free to change.
        assertEquals(PackageLinks(), NpmPackageLinksService.load(project, NpmPackageLinksService.Request(current, "gone")))
    }
}
