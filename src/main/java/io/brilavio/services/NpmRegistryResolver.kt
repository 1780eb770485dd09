/*
 * Works out which registry URL an npm-style install would use for a package, and how to reach it.
 * Lookup goes in this order: publishConfig, then Yarn 2+ `.yarnrc.yml` files and variables, then
 * `.npmrc` files and variables. Those files are found by walking up from the project root to the
 * nearest `.git` directory, plus the user config. `executionEnvironment` turns a chosen registry
 * into variables for running the package manager, copying a matching token and always-auth setting
 * from the same `.npmrc` list. `httpSettings` returns null whenever any file or variable could
 * change how the manager connects. Every config value passes through `expand`, which rejects blank
 * values and unresolved `${VAR}` references.
 */
package io.brilavio.services

import com.intellij.util.EnvironmentUtil
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

object NpmRegistryResolver {

    /**
     * Matches `${NAME}`, with group 1 capturing the name up to the first closing brace.
     */
    private val ENVIRONMENT_VARIABLE = Regex("""\$\{([^}]+)}""")

    /**
     * Derives the user home from HOME or USERPROFILE in the given environment and passes it to the
     * internal overload.
     */
    fun resolve(
        projectRoot: Path,
        packageName: String,
        publishConfigRegistry: String?,
        packageManagerName: String?,
        packageManagerVersion: String?,
        environment: Map<String, String> = EnvironmentUtil.getEnvironmentMap()
    ): String? = resolve(
        projectRoot = projectRoot,
        packageName = packageName,
        publishConfigRegistry = publishConfigRegistry,
        packageManagerName = packageManagerName,
        packageManagerVersion = packageManagerVersion,
        environment = environment,
        userHome = userHome(environment)
    )

    internal fun resolve(
        projectRoot: Path,
        packageName: String,
        publishConfigRegistry: String?,
        packageManagerName: String?,
        packageManagerVersion: String?,
        environment: Map<String, String>,
        userHome: Path?
    ): String? {
        // A usable publishConfig registry overrides every file and variable.
        expand(publishConfigRegistry, environment)?.let { return it }

        val root = projectRoot.toAbsolutePath().normalize()
        val roots = ancestors(root)
        // "@acme/lib" gives "acme"; "@acme" (no slash) and "lib" give null.
        val scope = packageName.takeIf { it.startsWith('@') && it.contains('/') }
            ?.substringBefore('/')
            ?.removePrefix("@")
        val managerName = packageManagerName?.lowercase()
        // "3.6.1" gives 3; a non-numeric version gives null.
        val managerMajor = packageManagerVersion?.substringBefore('.')?.toIntOrNull()
        // Yarn with an unknown version is treated as 2 or later.
        val isModernYarn = managerName == "yarn" && (managerMajor == null || managerMajor >= 2)

        if (isModernYarn) {
            // Nearest directory first, home last; `distinct` avoids reading home twice when it is
            // also an ancestor.
            val yarnFiles = (roots + listOfNotNull(userHome))
                .distinct()
                .map { it.resolve(".yarnrc.yml") }

            // `scopedOnly` keeps a nearer file's default registry from ending the scoped search
            // before farther files are checked.
            if (scope != null) {
                yarnFiles.asSequence()
                    .mapNotNull { readYarnRegistry(it, scope, environment, scopedOnly = true) }
                    .firstOrNull()
                    ?.let { return it }
            }

            // The variable overrides unscoped file settings but not scoped ones; the key is
            // matched case-insensitively.
            environment.entries
                .firstOrNull { it.key.equals("YARN_NPM_REGISTRY_SERVER", ignoreCase = true) }
                ?.value
                ?.let { expand(it, environment) }
                ?.let { return it }

            // With a null scope, `readYarnRegistry` can only return a top-level
            // `npmRegistryServer`.
            yarnFiles.asSequence()
                .mapNotNull { readYarnRegistry(it, null, environment) }
                .firstOrNull()
                ?.let { return it }
        }

        // Also reached under modern Yarn when no Yarn setting resolved.
        val npmrcFiles = npmrcFiles(projectRoot, environment, userHome)
        if (scope != null) {
            // For scope "acme" the key is "@acme:registry".
            npmrcFiles.asSequence()
                .mapNotNull { readNpmRegistry(it, "@$scope:registry", environment) }
                .firstOrNull()
                ?.let { return it }
        }

        environment.entries
            .firstOrNull { it.key.equals("NPM_CONFIG_REGISTRY", ignoreCase = true) }
            ?.value
            ?.let { expand(it, environment) }
            ?.let { return it }

        return npmrcFiles.asSequence()
            .mapNotNull { readNpmRegistry(it, "registry", environment) }
            .firstOrNull()
    }

    /**
     * Returns an empty map when the registry is null or blank.
     */
    fun executionEnvironment(
        projectRoot: Path,
        packageName: String,
        packageManagerName: String,
        packageManagerVersion: String?,
        registry: String?,
        environment: Map<String, String> = EnvironmentUtil.getEnvironmentMap()
    ): Map<String, String> {
        val normalizedRegistry = registry?.trim()?.takeIf { it.isNotBlank() } ?: return emptyMap()
        val yarnMajor = packageManagerVersion?.substringBefore('.')?.toIntOrNull()
        // "pnpm", or "yarn" at "1.22.19", gets only NPM_CONFIG_REGISTRY.
        if (!packageManagerName.equals("yarn", ignoreCase = true) || (yarnMajor != null && yarnMajor < 2)) {
            return mapOf("NPM_CONFIG_REGISTRY" to normalizedRegistry)
        }

        // `linkedMapOf` keeps the variables in insertion order.
        val entries = linkedMapOf("YARN_NPM_REGISTRY_SERVER" to normalizedRegistry)
        // With no known major version, both variable names carry the registry.
        if (yarnMajor == null) entries["NPM_CONFIG_REGISTRY"] = normalizedRegistry
        val npmrcFiles = npmrcFiles(projectRoot, environment, userHome(environment))
        // The `.npmrc` token for the registry is passed on under Yarn's variable name.
        findAuthToken(npmrcFiles, normalizedRegistry, environment)?.let {
            entries["YARN_NPM_AUTH_TOKEN"] = it
        }
        // Only a literal true or false is copied.
        findAlwaysAuth(npmrcFiles, packageName, environment)?.let {
            entries["YARN_NPM_ALWAYS_AUTH"] = it
        }
        return entries
    }

    /**
     * Returns settings for querying the registry directly, or null when any configuration
     * is present that could change how the package manager itself would reach the registry.
     */
    internal fun httpSettings(
        projectRoot: Path,
        registry: String?,
        manager: String,
        environment: Map<String, String> = EnvironmentUtil.getEnvironmentMap()
    ): RegistryHttpSettings? {
        // A null registry means the public npm registry. A malformed URI, a non-HTTP scheme, a
        // missing host, user info, a query or a fragment all give null.
        val uri = runCatching { URI(registry ?: "https://registry.npmjs.org") }.getOrNull()
            ?.takeIf { it.scheme in setOf("https", "http") && it.host != null && it.rawUserInfo == null && it.rawQuery == null && it.rawFragment == null }
            ?: return null

        val root = projectRoot.toAbsolutePath().normalize()
        val roots = ancestors(root)
        val userHome = userHome(environment)
        val allRoots = roots + listOfNotNull(userHome)

        if (manager.equals("yarn", ignoreCase = true)) {
            // Any legacy `.yarnrc` in any searched directory gives null.
            if (allRoots.any { Files.exists(it.resolve(".yarnrc")) }) return null
            // Missing files are skipped, but an existing unreadable one gives null.
            allRoots.forEach { directory ->
            val config = directory.resolve(".yarnrc.yml")
            if (!Files.exists(config)) return@forEach
            val lines = runCatching { Files.readAllLines(config) }.getOrNull() ?: return null
            val safeKeys = setOf(
                "nodeLinker", "enableGlobalCache", "cacheFolder", "compressionLevel",
                "checksumBehavior", "enableScripts", "nmMode", "npmRegistryServer"
            )
            // Only unindented entries with known harmless keys are accepted
            lines.forEach { rawLine ->
                val line = rawLine.trim()
                if (line.isEmpty() || line.startsWith('#')) return@forEach
                val key = line.substringBefore(':')
                // Indented lines are rejected, so nested blocks such as `npmScopes` entries fail.
                // A listed key with an empty or unresolvable value also fails, because `expand`
                // returns null.
                if (rawLine.first().isWhitespace() || key !in safeKeys ||
                    expand(line.substringAfter(':', ""), environment) == null
                ) return null
            }
            }
        }

        if (manager.equals("pnpm", ignoreCase = true)) {
            // Workspace files are looked for only in project ancestors, not in home.
            val workspaceFiles = roots.map { it.resolve("pnpm-workspace.yaml") }
            // An unreadable workspace file counts as unsafe as well
            if (workspaceFiles.any {
                // `!= false` counts an unreadable file (null) as a match. The pattern flags any
                // non-comment key containing registry, auth, proxy, cert or ssl.
                Files.exists(it) && runCatching { Files.readString(it) }.getOrNull()?.let { text ->
                    Regex("""(?im)^\s*[^#\n]*(registry|registries|auth|proxy|cert|ssl)[^:\n]*:""").containsMatchIn(text)
                } != false
            }) return null
            // These user-level pnpm files give null whatever they contain.
            if (userHome != null && listOf(".config/pnpm/rc", ".config/pnpm/config.yaml")
                    .any { Files.exists(userHome.resolve(it)) }) return null
        }

        if (manager.equals("bun", ignoreCase = true) && (allRoots.any { Files.exists(it.resolve("bunfig.toml")) } ||
            allRoots.any { Files.exists(it.resolve(".bunfig.toml")) })) return null

        // Only these two npm_config variables may be set. Any other non-blank npm_config_
        // variable, a proxy or CA variable, or, for Yarn, any yarn_ variable gives null.
        val safeNpmEnvironment = setOf("npm_config_registry", "npm_config_userconfig")
        val unsafeEnvironment = environment.entries.any { (rawKey, value) ->
            val key = rawKey.lowercase()
            value.isNotBlank() && (
                key in setOf("http_proxy", "https_proxy", "all_proxy", "node_extra_ca_certs", "node_tls_reject_unauthorized") ||
                    (key.startsWith("npm_config_") && key !in safeNpmEnvironment) ||
                    (manager.equals("yarn", ignoreCase = true) && key.startsWith("yarn_"))
                )
        }
        if (unsafeEnvironment) return null

        // Every non-comment `.npmrc` line must be key=value with a resolvable value. The key must
        // be registry, always-auth, a scoped registry or always-auth, or a `//host:_authToken`. A
        // bare `_authToken` line fails, since keys are lowercased here and only the `//` form is
        // allowed.
        val files = npmrcFiles(projectRoot, environment, userHome)
        files.forEach { file ->
            if (!Files.exists(file)) return@forEach
            val lines = runCatching { Files.readAllLines(file) }.getOrNull() ?: return null
            lines.forEach { raw ->
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith('#') || line.startsWith(';')) return@forEach
                val key = line.substringBefore('=').trim().lowercase()
                if (!line.contains('=') || expand(line.substringAfter('=', ""), environment) == null ||
                    (key != "registry" && key != "always-auth" &&
                        !(key.startsWith("@") && (key.endsWith(":registry") || key.endsWith(":always-auth"))) &&
                        !(key.startsWith("//") && key.endsWith(":_authtoken")))
                ) return null
            }
        }

        // The token is looked up for the final URI, so the default registry gets one too.
        val token = findAuthToken(files, uri.toString(), environment)
        // Tokens must be printable ASCII to be usable in a header
        if (token != null && token.any { it.code !in 0x20..0x7e }) return null

        // The token becomes a Bearer header value; with no token the header is null.
        return RegistryHttpSettings(uri, token?.let { "Bearer $it" })
    }

    /**
     * Read errors, including a missing file, give null. Keys match case-insensitively.
     */
    private fun readNpmRegistry(file: Path, key: String, environment: Map<String, String>): String? =
        runCatching {
            // Later entries override earlier ones
            Files.readAllLines(file).asReversed().firstNotNullOfOrNull { rawLine ->
                val line = rawLine.trim()
                if (line.isEmpty() || line.startsWith('#') || line.startsWith(';')) return@firstNotNullOfOrNull null

                val separator = line.indexOf('=')
                // Skips lines with no `=` or with an empty key.
                if (separator <= 0) return@firstNotNullOfOrNull null
                if (!line.substring(0, separator).trim().equals(key, ignoreCase = true)) return@firstNotNullOfOrNull null

                // A blank or unresolvable value returns null, so the search continues to earlier
                // lines.
                expand(line.substring(separator + 1), environment)
            }
        }.getOrNull()

    private fun findAuthToken(files: List<Path>, registry: String, environment: Map<String, String>): String? {
        val registryKey = registryKey(registry)
        files.forEach { file ->
            val entries = readNpmEntries(file, environment)
            // The longest matching registry prefix wins; an unscoped _authToken is the fallback
            val token = entries.entries
                .filter { it.key.endsWith(":_authtoken", ignoreCase = true) }
                .mapNotNull { (key, value) ->
                    val authKey = key.substringBeforeLast(':').trimEnd('/')
                    // Requiring "/" after the prefix stops "//host/re" from matching
                    // "//host/repo".
                    authKey.takeIf { registryKey == it || registryKey.startsWith("$it/") }?.let { it to value }
                }
                .maxByOrNull { it.first.length }
                ?.second ?: entries.entries.firstOrNull { it.key.equals("_authToken", ignoreCase = true) }?.value
            // Files are tried in list order, and the first file holding any usable token decides.
            if (token != null) return token
        }
        return null
    }

    private fun findAlwaysAuth(files: List<Path>, packageName: String, environment: Map<String, String>): String? {
        val scopedKey = packageName.takeIf { it.startsWith('@') && it.contains('/') }
            ?.substringBefore('/')
            ?.let { "$it:always-auth" }
        files.forEach { file ->
            val entries = readNpmEntries(file, environment)
            // If the scoped value is present but is not true or false, the plain key in that file
            // is not consulted; the next file is tried instead.
            listOfNotNull(scopedKey, "always-auth").firstNotNullOfOrNull { key ->
                entries.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
            }?.lowercase()?.takeIf { it == "true" || it == "false" }?.let { return it }
        }
        return null
    }

    /**
     * Repeated keys are overwritten, so the last line wins, as in `readNpmRegistry`. An unreadable
     * or missing file yields an empty map.
     */
    private fun readNpmEntries(file: Path, environment: Map<String, String>): Map<String, String> = runCatching {
        buildMap {
            Files.readAllLines(file).forEach { rawLine ->
                val line = rawLine.trim()
                if (line.isEmpty() || line.startsWith('#') || line.startsWith(';')) return@forEach
                val separator = line.indexOf('=')
                if (separator <= 0) return@forEach
                // Entries whose values fail `expand` are left out.
                put(line.substring(0, separator).trim(), expand(line.substring(separator + 1), environment) ?: return@forEach)
            }
        }
    }.getOrDefault(emptyMap())

    // Produces the "//host/path" form used by npmrc auth keys
    private fun registryKey(registry: String): String = runCatching {
        val uri = URI(registry)
        "//${uri.rawAuthority.orEmpty()}${uri.rawPath.orEmpty()}".trimEnd('/')
    }.getOrDefault(registry.substringAfter(':').trimEnd('/'))

    /**
     * Reads a line-based subset of YAML, tracking whether lines are inside the top-level
     * `npmScopes` block and which scope header they belong to.
     */
    private fun readYarnRegistry(
        file: Path,
        scope: String?,
        environment: Map<String, String>,
        scopedOnly: Boolean = false
    ): String? = runCatching {
        var defaultRegistry: String? = null
        var scopedRegistry: String? = null
        var inScopes = false
        var activeScope: String? = null
        var scopeIndent = 0

        Files.readAllLines(file).forEach { rawLine ->
            val content = rawLine.substringBefore(" #")
            val line = content.trim()
            if (line.isEmpty() || line.startsWith('#')) return@forEach

            val indent = content.indexOfFirst { !it.isWhitespace() }.coerceAtLeast(0)
            val key = line.substringBefore(':').trim().trim('"', '\'')
            val value = line.substringAfter(':', "").trim()

            // A later top-level entry overrides an earlier one, and an unresolvable one resets the
            // default to null.
            if (indent == 0 && key == "npmRegistryServer") {
                defaultRegistry = expand(value, environment)
            }

            when {
                // Only `npmScopes:` with no inline value opens the block.
                indent == 0 && key == "npmScopes" && value.isEmpty() -> {
                    inScopes = true
                    activeScope = null
                }
                // Any unindented line closes the block.
                inScopes && indent <= 0 -> {
                    inScopes = false
                    activeScope = null
                }
                // A key with no value becomes the scope header if it is the first in the block or
                // is no deeper than the current header. For example, "  \"@acme\":" gives "acme"
                // at indent 2.
                inScopes && value.isEmpty() && (activeScope == null || indent <= scopeIndent) -> {
                    activeScope = key.removePrefix("@")
                    scopeIndent = indent
                }
                // The entry counts only under the requested scope and only when indented deeper
                // than its header.
                inScopes && scope != null && activeScope == scope && indent > scopeIndent && key == "npmRegistryServer" ->
                    scopedRegistry = expand(value, environment)
            }
        }

        // In scoped-only mode a file's default registry is never returned.
        if (scopedOnly) scopedRegistry else scopedRegistry ?: defaultRegistry
    }.getOrNull()

    // Trims quotes and substitutes ${VAR}; any unresolved variable makes the value unusable
    private fun expand(rawValue: String?, environment: Map<String, String>): String? {
        // Whitespace is trimmed, then quotes. With TOKEN=abc, "\"${TOKEN}\"" gives "abc"; if TOKEN
        // is unset, the result is null.
        val value = rawValue?.trim()?.trim('"', '\'')?.takeIf { it.isNotBlank() } ?: return null
        var missing = false
        val expanded = ENVIRONMENT_VARIABLE.replace(value) { match ->
            environment[match.groupValues[1]] ?: run {
                missing = true
                match.value
            }
        }
        return expanded.takeUnless { missing || it.isBlank() }
    }

    // Walks up from start, stopping at the first directory that contains .git
    private fun ancestors(start: Path): List<Path> {
        // Starts with `start` itself and includes the directory that holds `.git`. With no `.git`,
        // the walk reaches the filesystem root.
        val result = mutableListOf<Path>()
        var current: Path? = start
        while (current != null) {
            result.add(current)
            if (Files.exists(current.resolve(".git"))) break
            current = current.parent
        }
        return result
    }

    /**
     * Lists project-ancestor `.npmrc` files nearest first, then one user config. A non-blank
     * NPM_CONFIG_USERCONFIG, resolved against the project root when relative, replaces the home
     * `.npmrc`.
     */
    internal fun npmrcFiles(
        projectRoot: Path,
        environment: Map<String, String>,
        userHome: Path? = userHome(environment)
    ): List<Path> = buildList<Path> {
        val root = projectRoot.toAbsolutePath().normalize()
        // The home `.npmrc` is removed from the ancestor list unless it is the project root's own
        // file, so otherwise it appears only as the final user config.
        val trustedUserConfig = userHome?.toAbsolutePath()?.normalize()?.resolve(".npmrc")
        ancestors(root)
            .map { it.resolve(".npmrc") }
            .filterNot { it == trustedUserConfig && it != root.resolve(".npmrc") }
            .forEach(this::add)
        environment.entries
            .firstOrNull { it.key.equals("NPM_CONFIG_USERCONFIG", ignoreCase = true) }
            ?.value
            ?.takeIf { it.isNotBlank() }
            ?.let {
                runCatching { add(root.resolve(it).normalize()) }
            }
            ?: trustedUserConfig?.let(this::add)
    }.distinct()

    /**
     * The first entry named HOME or USERPROFILE (case-insensitive) in map order is used. A blank
     * value or an invalid path gives null.
     */
    private fun userHome(environment: Map<String, String>): Path? =
        environment.entries.firstOrNull {
            it.key.equals("HOME", ignoreCase = true) || it.key.equals("USERPROFILE", ignoreCase = true)
        }?.value?.takeIf { it.isNotBlank() }?.let { runCatching { Path.of(it) }.getOrNull() }

}
