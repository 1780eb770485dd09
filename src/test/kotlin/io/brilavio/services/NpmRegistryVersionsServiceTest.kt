/*
 * Tests NpmRegistryVersionsService.load, which gets a package's versions and dist-tags either by a
 * direct HTTP request to the registry or through npm view, with a cache in front. Each load writes
 * a fresh project with the caller's .npmrc and asks the application-level service, so its cache
 * outlives each project within a test. The server's request log shows which path answered and
 * whether the cache was used.
 */
package io.brilavio.services

import com.intellij.openapi.components.service
import io.brilavio.model.RegistryLoadState
import io.brilavio.testing.LocalRegistryServer
import io.brilavio.testing.TestProjects
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NpmRegistryVersionsServiceTest {
    private val server = LocalRegistryServer()

    @AfterEach
    fun stop() = server.close()

    /**
     * force and cachedOnly are passed straight to the service.
     */
    private fun load(npmrc: String, name: String, force: Boolean = false, cachedOnly: Boolean = false): NpmRegistryVersionsService.Inventory {
        val root = TestProjects.write(
            TestProjects.tempDir(),
            "package.json" to TestProjects.packageJson("app", dependencies = mapOf(name to "^1.0.0")),
            ".npmrc" to npmrc,
        )
        val project = TestProjects.openProject(root)
        val current = requireNotNull(project.service<NpmDependencyScannerService>().readCurrentProjectInfo())
        // service<...>() without a project returns the application-wide service, which is why
        // later loads in a test see earlier results.
        return service<NpmRegistryVersionsService>().load(project, current, name, force, cachedOnly)
    }

    @Test
    fun `versions and dist-tags come over HTTP, then from the cache, then revalidated with 304`() {
        server.addVersion("lib", "1.0.0")
        server.addVersion("lib", "1.1.0")
        server.addVersion("lib", "2.0.0-beta.1", tag = "next")
        // Versions come newest first, with the pre-release 2.0.0-beta.1 ranked above 1.1.0.
        val expected = listOf("2.0.0-beta.1", "1.1.0", "1.0.0")

        // Asking only the cache never starts a query.
        assertEquals(RegistryLoadState.NOT_CHECKED, load(server.npmrc(), "lib", cachedOnly = true).state)
        val first = load(server.npmrc(), "lib")
        assertEquals(RegistryLoadState.READY, first.state, first.diagnostic)
        assertEquals(expected, first.versions)
        // latest stays on 1.1.0 although 2.0.0-beta.1 is higher; the tags are reported as the
        // registry holds them.
        assertEquals(mapOf("latest" to "1.1.0", "next" to "2.0.0-beta.1"), first.distTags)
        assertEquals(listOf("GET /lib 200"), server.requests)
        assertTrue(first.etag != null, "the HTTP path keeps the ETag (the npm CLI path has none)")

        // The same versions come back with no new request.
        assertEquals(expected, load(server.npmrc(), "lib").versions)
        assertEquals(1, server.requests.size, "a second load is answered by the cache")

        val forced = load(server.npmrc(), "lib", force = true)
        // A forced load revalidates with the stored ETag; the 304 reply keeps the cached versions
        // and tags.
        assertEquals(listOf("GET /lib 200", "GET /lib 304"), server.requests)
        assertEquals(expected, forced.versions)
        assertEquals(first.distTags, forced.distTags)
    }

    @Test
    fun `npm view answers when the npmrc keeps the HTTP path out, and after a 404`() {
        server.addVersion("lib", "1.0.0")
        server.addVersion("lib", "1.2.0")
        // A key the HTTP client cannot honour (npm's own setting) leaves the query to the npm CLI.
        val viaCli = load(server.npmrc() + "fetch-retries=0\n", "lib")
        assertEquals(RegistryLoadState.READY, viaCli.state, viaCli.diagnostic)
        assertEquals(listOf("1.2.0", "1.0.0"), viaCli.versions)
        assertEquals(mapOf("latest" to "1.2.0"), viaCli.distTags)
        // Inventories from npm view carry no ETag, so a later forced load has nothing to
        // revalidate with.
        assertNull(viaCli.etag)
        // Membership rather than equality, because the npm CLI may send other requests besides
        // this one.
        assertTrue("GET /lib 200" in server.requests, "${server.requests}")

        // A 404 over HTTP falls back to npm view, whose own 404 gives UNKNOWN.
        server.requests.clear()
        val missing = load(server.npmrc(), "missing")
        assertEquals(RegistryLoadState.UNKNOWN, missing.state)
        assertTrue(missing.versions.isEmpty())
        // (npm's update check asks for /npm too.)
        assertTrue(server.requests.count { it == "GET /missing 404" } >= 2, "${server.requests}")
    }
}
