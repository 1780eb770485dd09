/*
 * Looks up every published version and dist-tag of one package for a project's configured
 * registry. load resolves the package manager, registry, environment and HTTP settings, then
 * builds a cache key from the registry, the name, a hash of auth-related configuration and, when
 * no HTTP settings resolve, the CLI context. The shared lazy cache either answers from its entry
 * or revalidates it through the app-wide HTTP client, with query as the package-manager CLI
 * fallback. CLI output goes through parse, which yields a newest-first Inventory, and dispose
 * closes the HTTP client.
 */
package io.brilavio.services

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.EnvironmentUtil
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.RegistryLoadState
import io.brilavio.process.NodeProcessCommandResolver
import io.brilavio.services.actions.ProcessCommandRunner
import io.brilavio.services.actions.PublicationVersionTemplate
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Reads registry-wide versions over HTTP, falling back to the package manager CLI.
 * Registry identity, auth configuration and relevant environment are part of the cache key.
 */
@Service(Service.Level.APP)
class NpmRegistryVersionsService : Disposable {

    /**
     * Shared by every load call and closed in dispose.
     */
    private val http = RegistryHttpClient()

    /**
     * Lazy, so the system path and settings are only touched on the first load; parallelRequests
     * is a lambda, so the setting is read when the cache calls it rather than fixed at
     * construction.
     */
    private val cache by lazy {
        RegistryInventoryCache(
            diskCache = RegistryInventoryDiskCache(Path.of(PathManager.getSystemPath(), "dependency-radar", "registry-v1")),
            parallelRequests = { BrilaVioSettingsService.getInstance().snapshot().registryParallelRequests },
        )
    }

    /**
     * parse fills versions deduplicated and sorted by reversed RegistryVersionOrder, and keeps
     * only dist-tags that point at one of those versions; failures carry a diagnostic and no
     * versions.
     */
    data class Inventory(
        val state: RegistryLoadState,
        val versions: List<String> = emptyList(),
        val distTags: Map<String, String> = emptyMap(),
        val diagnostic: String = "",
        val etag: String? = null,
    )

    override fun dispose() { http.close() }

    fun load(
        project: Project,
        current: CurrentProjectInfo,
        name: String,
        force: Boolean = false,
        cachedOnly: Boolean = false,
    ): Inventory {
        val manager = NodeProcessCommandResolver.packageManagerName(
            project,
            current.packageManager?.name,
        )
        val managerVersion = current.packageManager?.version
        val configuredRegistry = NpmRegistryResolver.resolve(
            current.root,
            name,
            null,
            manager,
            managerVersion,
        )
        val registryEnvironment = NpmRegistryResolver.executionEnvironment(
            current.root,
            name,
            manager,
            managerVersion,
            configuredRegistry,
        )
        // The key gets the CLI context only when this is null, so CLI-derived entries are split by
        // root, manager and version, while HTTP entries are shared across projects with the same
        // registry and auth.
        val httpSettings = NpmRegistryResolver.httpSettings(current.root, configuredRegistry, manager)
        val environment = EnvironmentUtil.getEnvironmentMap()
        val cacheKey = cacheKey(
            configuredRegistry,
            name,
            authFingerprint(current.root, environment, registryEnvironment),
            if (httpSettings == null) cliCacheContext(current.root, manager, managerVersion) else null,
        )
        // cachedOnly never starts a query: a cache miss gives NOT_CHECKED.
        if (cachedOnly) return cache.cached(cacheKey) ?: Inventory(RegistryLoadState.NOT_CHECKED)
        // The cache hands over its previous inventory, which goes on to loadWithFallback along
        // with the CLI query as the fallback.
        return cache.loadRevalidated(cacheKey, force) { previous ->
            http.loadWithFallback(httpSettings, name, previous) {
                query(project, current, name, manager, managerVersion, registryEnvironment)
            }
        }
    }

    private fun query(
        project: Project,
        current: CurrentProjectInfo,
        name: String,
        manager: String,
        managerVersion: String?,
        environment: Map<String, String>,
    ): Inventory {
        // Only the leading number counts, e.g. "1.22.19" gives 1; a version that is missing or
        // unparsable gives null, and yarn then takes the yarn 2+ branch.
        val major = managerVersion?.substringBefore('.')?.toIntOrNull()
        // Commands are tried in list order, so for yarn 2+ the npm-style info with explicit fields
        // comes before plain info.
        val commands = when {
            manager == "yarn" && major != null && major < 2 -> listOf(
                NpmCommand.INFO to listOf(name, "--json"),
            )
            manager == "yarn" -> listOf(
                NpmCommand.NPM to listOf("info", name, "--fields", "versions,dist-tags", "--json"),
                NpmCommand.INFO to listOf(name, "--json"),
            )
            manager == "bun" -> listOf(NpmCommand.INFO to listOf(name, "--json"))
            else -> listOf(
                NpmCommand.VIEW to listOf(name, "versions", "dist-tags", "--json"),
            )
        }
        // Stays null only if every command reports itself unsupported, which gives the "Registry
        // lookup failed." result.
        var inventory: Inventory? = null
        for ((command, arguments) in commands) {
            val result = ProcessCommandRunner.runPackageManager(
                project,
                current.root,
                current.packageManager?.name,
                command,
                arguments,
                30L,
                5L,
                environmentOverrides = environment,
            )
            // The first command that isn't unsupported decides the result, even with a non-zero
            // exit code, which parse turns into UNKNOWN; later commands are not tried.
            if (!NpmPublicationStatusService.isUnsupportedCommand(result.output)) {
                inventory = parse(result.exitCode, result.output)
                break
            }
        }
        return inventory ?: Inventory(RegistryLoadState.UNKNOWN, diagnostic = "Registry lookup failed.")
    }

    /** Conservatively fingerprints registry auth configuration without exposing values. */
    internal fun authFingerprint(
        root: Path,
        environment: Map<String, String>,
        overrides: Map<String, String>,
    ): String {
        // Collects npmrc files, then yarn, pnpm and bun config files from the root upward,
        // home-directory configs and an NPM_CONFIG_GLOBALCONFIG path matched case-insensitively;
        // duplicates are dropped and missing or unreadable files are skipped.
        val configs = (
            NpmRegistryResolver.npmrcFiles(root, environment) + let {
                var directory: Path? = root.toAbsolutePath().normalize()
                val files = mutableListOf<Path>()
                while (directory != null) {
                    files += listOf(
                        directory.resolve(".yarnrc"), directory.resolve(".yarnrc.yml"),
                        directory.resolve("pnpm-workspace.yaml"),
                        directory.resolve("bunfig.toml"), directory.resolve(".bunfig.toml"),
                    )
                    // Directory-local configuration never crosses an enclosing VCS boundary.
                    if (Files.exists(directory.resolve(".git"))) break
                    // At the filesystem root parent is null, which ends the walk if no .git was
                    // found.
                    directory = directory.parent
                }
                // HOME wins over USERPROFILE; if neither is set, no home-directory files are
                // added.
                files + listOfNotNull(environment["HOME"] ?: environment["USERPROFILE"])
                    .flatMap { home -> listOf(
                        ".yarnrc", ".yarnrc.yml", "bunfig.toml", ".bunfig.toml",
                        ".config/pnpm/rc", ".config/pnpm/config.yaml",
                    ).map { Path.of(home).resolve(it) } } +
                    listOfNotNull(environment.entries.firstOrNull { it.key.equals("NPM_CONFIG_GLOBALCONFIG", true) }
                        ?.value?.let(Path::of))
            }
            )
            .distinct()
            .mapNotNull { runCatching { Files.readString(it) }.getOrNull() }
        // Treat every variable referenced by registry configuration as auth-relevant.
        val references = configs.joinToString("\n").let {
            // Captures the name after "${", e.g. "_authToken=${NPM_TOKEN}" adds NPM_TOKEN.
            Regex("\\\$\\{([A-Za-z_][A-Za-z0-9_]*)").findAll(it)
        }.map { it.groupValues[1] }.toSet()
        // Variable names are matched as given, while the NPM_ and YARN_ prefixes and the AUTH and
        // TOKEN substrings are matched case-insensitively.
        val relevant = environment.filterKeys {
            it in references ||
                it.startsWith("NPM_", true) || it.startsWith("YARN_", true) ||
                it.contains("AUTH", true) || it.contains("TOKEN", true)
        }
        // Both maps are sorted so the digest does not depend on map order; file contents, variable
        // values and overrides enter only the hash.
        val digest = MessageDigest.getInstance("SHA-256").digest(
            (configs.joinToString("\u0000") + relevant.toSortedMap().entries.joinToString() +
                overrides.toSortedMap().entries.joinToString()).toByteArray(Charsets.UTF_8)
        )
        // Hex-encodes the 32-byte SHA-256 digest into 64 lowercase characters.
        return digest.joinToString("") { b -> "%02x".format(b) }
    }

    companion object {
        /**
         * One mapper shared by every parse call.
         */
        private val mapper = ObjectMapper()

        /**
         * Slow fallbacks are also discriminated by project root, package manager
         * and its version so that differing command realizations never share a
         * registry-wide entry.
         */
        internal fun cliCacheContext(
            root: Path,
            manager: String,
            version: String?,
        ): String =
            listOf(root.toAbsolutePath().normalize().toString(), manager, version.orEmpty())
                .joinToString("\u0000")

        /** Cache identity equals one live query's inputs. */
        internal fun cacheKey(
            registry: String?,
            name: String,
            authFingerprint: String,
            fallbackContext: String? = null,
        ) = listOf(
            (registry.orEmpty().ifBlank { "https://registry.npmjs.org" }).trimEnd('/'),
            name,
            authFingerprint,
        ).plus(listOfNotNull(fallbackContext)).joinToString("\u0000")

        /**
         * A non-zero exit gives UNKNOWN at once, without reading the output.
         */
        fun parse(exitCode: Int, output: String): Inventory {
            if (exitCode != 0) {
                return Inventory(
                    RegistryLoadState.UNKNOWN,
                    diagnostic = "Registry unavailable, package inaccessible, or authorization required.",
                )
            }
            // Try the whole output first, then each line as a separate JSON document.
            for (document in sequenceOf(output) + output.lineSequence()) {
                // Documents that fail to parse are skipped; the whole output is tried first, then
                // each line.
                val parsed = runCatching { mapper.readTree(document) }.getOrNull() ?: continue
                // A document whose type is "inspect" has its payload under data; other documents
                // are read as they are.
                val data = if (parsed.path("type").asText() == "inspect") parsed.path("data") else parsed
                // An array is used as it is, one string becomes a one-element list, an object
                // gives its field names (e.g. {"1.0.0":{}} gives ["1.0.0"]), and any other shape
                // moves on to the next document.
                val versions = when {
                    data.path("versions").isArray ->
                        data.path("versions").toList()
                    data.path("versions").isTextual -> listOf(data.path("versions"))
                    !data.path("versions").isObject -> continue
                    else -> data.path("versions").fieldNames().asSequence()
                        .map(mapper.nodeFactory::textNode).toList()
                }
                // One non-text or invalid entry rejects the whole document; an empty list passes
                // all() and yields READY with no versions.
                if (versions.all { it.isTextual && PublicationVersionTemplate.isValid(it.asText()) }) {
                    val normalized = versions.map { it.asText() }.distinct()
                        .sortedWith(RegistryVersionOrder.reversed())
                    // A tag survives only if its value is text naming a listed version, e.g.
                    // latest to 2.0.0 is dropped when 2.0.0 is absent.
                    val tags = data.path("dist-tags").fields().asSequence()
                        .filter { (_, value) -> value.isTextual && normalized.contains(value.asText()) }
                        .associate { (key, value) -> key to value.asText() }
                    return Inventory(RegistryLoadState.READY, normalized, tags)
                }
            }
            // Reached when no document had an acceptable versions field.
            return Inventory(
                RegistryLoadState.UNKNOWN,
                diagnostic = "Registry returned an unrecognized version list.",
            )
        }
    }
}
