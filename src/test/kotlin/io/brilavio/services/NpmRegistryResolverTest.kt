/*
 * Checks how NpmRegistryResolver chooses a registry URL, and the HTTP settings for it, from
 * layered configuration. A home .npmrc has a default registry and an @other scope, and the
 * repository root, marked by .git, has its own default. The app folder has a scoped .npmrc that
 * uses the ACME_PATH variable and an auth token, plus a .yarnrc.yml. The resolve helper always
 * supplies ACME_PATH=acme, merged with any extra variables; the last check calls the resolver
 * directly to leave it unset.
 */
package io.brilavio.services

import io.brilavio.testing.TestProjects
import java.net.URI
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NpmRegistryResolverTest {
    /**
     * This folder is passed as the last resolver argument and stands in for the user's home, whose
     * npmrc is read after the project's.
     */
    private val home = TestProjects.write(TestProjects.tempDir(), ".npmrc" to "registry=http://127.0.0.1:4873/home/\n@other:registry=http://127.0.0.1:4873/other/\n")
    private val repository = TestProjects.write(
        TestProjects.tempDir(),
        ".npmrc" to "registry=http://127.0.0.1:4873/outer/\n",
        "app/.npmrc" to "@acme:registry=\"http://127.0.0.1:4873/\${ACME_PATH}/\"\n//127.0.0.1:4873/acme/:_authToken=acme-token\n",
        "app/.yarnrc.yml" to "npmRegistryServer: \"http://127.0.0.1:4873/yarn/\"\n",
    ).also { Files.createDirectories(it.resolve(".git")) }
    private val app = repository.resolve("app")

    /**
     * Defaults are npm 11.0.0, no publishConfig and only ACME_PATH in the environment.
     */
    private fun resolve(name: String, publishConfig: String? = null, manager: String = "npm", version: String? = "11.0.0", env: Map<String, String> = emptyMap()) =
        NpmRegistryResolver.resolve(app, name, publishConfig, manager, version, mapOf("ACME_PATH" to "acme") + env, home)

    @Test
    fun `registry comes from publishConfig, else a scope, else the variable, else the nearest npmrc`() {
        assertEquals("http://127.0.0.1:4873/pub/", resolve("@acme/lib", publishConfig = "http://127.0.0.1:4873/pub/"))
        // The @acme scope wins over npm_config_registry, so the variable only matters for unscoped
        // names.
        assertEquals("http://127.0.0.1:4873/acme/", resolve("@acme/lib", env = mapOf("npm_config_registry" to "http://127.0.0.1:4873/env/")))
        // A scope is looked for in every npmrc (up to the repository and the user's) before any default registry.
        assertEquals("http://127.0.0.1:4873/other/", resolve("@other/lib"))
        assertEquals("http://127.0.0.1:4873/env/", resolve("lib", env = mapOf("npm_config_registry" to "http://127.0.0.1:4873/env/")))
        // app/.npmrc has no plain registry line, so the nearest default is the repository's outer
        // registry, found before the one in home.
        assertEquals("http://127.0.0.1:4873/outer/", resolve("lib"))
        // Yarn 2+ reads .yarnrc.yml first; Yarn 1 reads npmrc like npm.
        assertEquals("http://127.0.0.1:4873/yarn/", resolve("lib", manager = "yarn", version = "4.1.0"))
        assertEquals("http://127.0.0.1:4873/outer/", resolve("lib", manager = "yarn", version = "1.22.19"))
        // An unresolved variable makes the scoped entry unusable.
        assertEquals("http://127.0.0.1:4873/outer/", NpmRegistryResolver.resolve(app, "@acme/lib", null, "npm", null, emptyMap(), home))
    }

    @Test
    fun `HTTP settings send the npmrc token only to the registry it names`() {
        val env = mapOf("ACME_PATH" to "acme", "HOME" to home.toString())
        // The token line is keyed by the exact registry path /acme/, so only that URL gets "Bearer
        // acme-token". HOME is passed so the user's npmrc can be located.
        assertEquals(
            RegistryHttpSettings(URI("http://127.0.0.1:4873/acme/"), "Bearer acme-token"),
            NpmRegistryResolver.httpSettings(app, "http://127.0.0.1:4873/acme/", "npm", env),
        )
        // /acmex/ shares the text prefix "acme" but is a different path, so it gets no
        // authorization. The safe call accepts either null settings or a null header.
        assertEquals(null, NpmRegistryResolver.httpSettings(app, "http://127.0.0.1:4873/acmex/", "npm", env)?.authorization)
    }
}
