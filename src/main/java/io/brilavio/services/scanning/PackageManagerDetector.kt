/*
 * Works out which Node package manager a project uses, and its version where one can be found, by
 * reading files in the project directory and each parent up to the first directory holding a
 * `.git` entry. detectDetailed tries its sources in a fixed order: the `packageManager` field,
 * then `devEngines.packageManager`, then lockfiles and manager config files, then a manager named
 * under `volta` or `engines`. The first source that gives an answer ends the search. Files that
 * are missing, unreadable or malformed count as absent, because every read is wrapped in
 * runCatching. Two or more lockfiles end the search with no manager and a list of the clashing
 * paths.
 */
package io.brilavio.services.scanning

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.brilavio.model.PackageManagerInfo
import io.brilavio.model.PackageManagerSource
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/** Resolves Node project package-manager metadata without running any package manager. */
class PackageManagerDetector(
    private val mapper: ObjectMapper
) {
    /**
     * Drops the lockfile list, so here a lockfile conflict looks the same as finding nothing, and
     * both return null.
     */
    fun detect(projectRoot: Path): PackageManagerInfo? =
        detectDetailed(projectRoot).packageManager

    /**
     * Only the lockfile conflict branch fills conflictingLockfiles, and that branch always leaves
     * packageManager null.
     */
    data class Detection(
        val packageManager: PackageManagerInfo?,
        val conflictingLockfiles: List<Path> = emptyList()
    )

    fun detectDetailed(projectRoot: Path): Detection {
        /**
         * The path must be absolute for the parent walk to reach the filesystem root; a relative
         * `a/b` would stop after `a`.
         */
        val normalizedRoot = projectRoot.toAbsolutePath().normalize()
        /**
         * Computed once and shared by every stage, nearest directory first, so the closest
         * matching package.json wins each stage.
         */
        val ancestors = ancestors(normalizedRoot)

        ancestors.firstNotNullOfOrNull { directory ->
            val packageJson = directory.resolve(PACKAGE_JSON)
            // path() yields a missing node rather than null, so the elvis only fires when
            // package.json cannot be read; an absent field is rejected by parsePackageManager as
            // non-textual.
            val manager = readJson(packageJson)?.path("packageManager") ?: return@firstNotNullOfOrNull null
            parsePackageManager(manager)
                ?.let { (name, version) ->
                    Detection(PackageManagerInfo(name, version, PackageManagerSource.PACKAGE_MANAGER_FIELD, packageJson))
                }
        }?.let { return it }

        /**
         * Reached only when no ancestor had a usable `packageManager` string.
         */
        ancestors.firstNotNullOfOrNull { directory ->
            val packageJson = directory.resolve(PACKAGE_JSON)
            val manager = readJson(packageJson)?.path("devEngines")?.path("packageManager")
            parseDevEnginesPackageManager(manager)
                ?.let { (name, version) ->
                    Detection(PackageManagerInfo(name, version, PackageManagerSource.DEV_ENGINES, packageJson))
                }
        }?.let { return it }

        /**
         * The conflict check runs before the single-match result and before the volta/engines
         * stages, so conflicting lockfiles stop the whole search.
         */
        val inferred = inferManager(ancestors)
        if (inferred.conflictingLockfiles.isNotEmpty()) {
            return Detection(packageManager = null, conflictingLockfiles = inferred.conflictingLockfiles)
        }
        /**
         * Inferred managers never carry a version.
         */
        inferred.manager?.let { manager ->
            return Detection(PackageManagerInfo(manager.name, version = null, manager.source, manager.path))
        }

        /**
         * The name and its version can come from different ancestors. The version is sought in
         * `volta`, then in a Yarn release path for yarn only, then in `engines`.
         */
        val configuredName = configuredManagerName(ancestors) ?: return Detection(packageManager = null)
        configuredVersion(ancestors, "volta", configuredName)?.let { (version, path) ->
            return Detection(PackageManagerInfo(configuredName, version, PackageManagerSource.VOLTA, path))
        }
        if (configuredName.equals(YARN, ignoreCase = true)) {
            yarnPathVersion(ancestors)?.let { (version, path) ->
                return Detection(PackageManagerInfo(configuredName, version, PackageManagerSource.YARN_PATH, path))
            }
        }
        configuredVersion(ancestors, "engines", configuredName)?.let { (version, path) ->
            return Detection(PackageManagerInfo(configuredName, version, PackageManagerSource.ENGINES, path))
        }
        return Detection(packageManager = null)
    }

    /**
     * Within each package.json, `volta` is checked before `engines`, and a section counts only if
     * exactly one supported manager has a non-blank value. For example, volta {node, yarn} gives
     * yarn, because node is not supported; engines {npm, pnpm} names nothing and is skipped.
     */
    private fun configuredManagerName(ancestors: List<Path>): String? =
        ancestors.firstNotNullOfOrNull { directory ->
            val packageJson = directory.resolve(PACKAGE_JSON)
            val manifest = readJson(packageJson) ?: return@firstNotNullOfOrNull null
            // A section only names the manager when exactly one supported manager is configured in it.
            listOf("volta", "engines").firstNotNullOfOrNull { section ->
                SUPPORTED_MANAGERS.filter { manager ->
                    manifest.path(section).path(manager).asText().isNotBlank()
                }.singleOrNull()
            }
        }

    private fun configuredVersion(
        ancestors: List<Path>,
        field: String,
        managerName: String
    ): Pair<String, Path>? =
        ancestors.firstNotNullOfOrNull { directory ->
            val packageJson = directory.resolve(PACKAGE_JSON)
            val manifest = readJson(packageJson) ?: return@firstNotNullOfOrNull null
            // configuredName comes from SUPPORTED_MANAGERS and is already lowercase, so it matches
            // the key directly.
            val version = manifest.path(field).path(managerName.lowercase())
                .asText()
                .trim()
                .takeIf(String::isNotBlank) ?: return@firstNotNullOfOrNull null
            version to packageJson
        }

    /**
     * Searches every ancestor for `.yarnrc.yml` before looking at any `.yarnrc`.
     */
    private fun yarnPathVersion(ancestors: List<Path>): Pair<String, Path>? {
        ancestors.firstNotNullOfOrNull { directory ->
            val config = directory.resolve(YARN_CONFIG)
            val yarnPath = runCatching { Files.readAllLines(config) }.getOrNull()
                ?.asSequence()
                ?.map { it.trim() }
                ?.firstOrNull { it.startsWith("yarnPath:") } ?: return@firstNotNullOfOrNull null
            // For `yarnPath: ".yarn/releases/yarn-3.6.4.cjs" # pinned`, the step keeps the text
            // after the first colon, cuts the trailing comment, trims, and strips quotes. The file
            // name is then `yarn-3.6.4.cjs`, which gives version 3.6.4.
            val value = yarnPath.substringAfter(':').substringBefore(" #").trim().trim('"', '\'')
                .takeIf(String::isNotBlank) ?: return@firstNotNullOfOrNull null
            // Path.of can throw on malformed text; the failure becomes null and the search goes on
            // to the next directory.
            runCatching { Path.of(value).fileName.toString() }.getOrNull()
                ?.let(YARN_RELEASE_PATTERN::matchEntire)
                ?.groupValues
                ?.get(1)
                ?.let { it to config }
        }?.let { return it }

        return ancestors.firstNotNullOfOrNull { directory ->
            val config = directory.resolve(YARN_CLASSIC_CONFIG)
            val yarnPath = runCatching { Files.readAllLines(config) }.getOrNull()
                ?.asSequence()
                ?.map { it.trim() }
                ?.firstOrNull { it.startsWith("yarn-path ") } ?: return@firstNotNullOfOrNull null
            // Classic `.yarnrc` separates key and value with a space, so `yarn-path
            // ".yarn/releases/yarn-1.22.19.js"` gives 1.22.19.
            val value = yarnPath.substringAfter(' ').substringBefore(" #").trim().trim('"', '\'')
                .takeIf(String::isNotBlank) ?: return@firstNotNullOfOrNull null
            runCatching { Path.of(value).fileName.toString() }.getOrNull()
                ?.let(YARN_RELEASE_PATTERN::matchEntire)
                ?.groupValues
                ?.get(1)
                ?.let { it to config }
        }
    }

    private fun inferManager(ancestors: List<Path>): ManagerInference {
        // Lockfiles are gathered from every ancestor, not just the nearest. A lockfile in a
        // subproject plus one at the repository root, or `bun.lock` beside `bun.lockb`, counts as
        // a conflict.
        val lockfileMatches = ancestors.flatMap { directory ->
            LOCKFILE_MANAGERS.mapNotNull { (fileName, manager) ->
                directory.resolve(fileName).takeIf(::fileExists)?.let { manager to it }
            }
        }
        when {
            lockfileMatches.size == 1 -> {
                val only = lockfileMatches.single()
                return ManagerInference(InferredManager(only.first, PackageManagerSource.LOCKFILE, only.second))
            }
            lockfileMatches.size >= 2 -> {
                return ManagerInference(conflictingLockfiles = lockfileMatches.map { it.second })
            }
        }

        // Config files are used only when no lockfile exists. The nearest directory wins, and
        // within one directory the order is pnpm workspace, `.pnp.cjs`, `.yarnrc.yml`, `.yarnrc`,
        // `bunfig.toml`.
        return ancestors.firstNotNullOfOrNull { directory ->
            when {
                fileExists(directory.resolve(PNPM_WORKSPACE)) -> PNPM to directory.resolve(PNPM_WORKSPACE)
                fileExists(directory.resolve(PNP_FILE)) -> YARN to directory.resolve(PNP_FILE)
                fileExists(directory.resolve(YARN_CONFIG)) -> YARN to directory.resolve(YARN_CONFIG)
                fileExists(directory.resolve(YARN_CLASSIC_CONFIG)) -> YARN to directory.resolve(YARN_CLASSIC_CONFIG)
                fileExists(directory.resolve(BUN_CONFIG)) -> BUN to directory.resolve(BUN_CONFIG)
                else -> null
            }
        }?.let { (manager, path) ->
            ManagerInference(InferredManager(manager, PackageManagerSource.PROJECT_CONFIGURATION, path))
        } ?: ManagerInference()
    }

    private fun parsePackageManager(node: JsonNode): Pair<String, String?>? {
        if (!node.isTextual) return null
        val value = node.asText().trim().takeIf(String::isNotBlank) ?: return null
        val separator = value.lastIndexOf('@')
        // A value with no '@' after its first character, or one ending in '@', is returned whole
        // as the name with no version.
        if (separator <= 0 || separator == value.lastIndex) return value to null
        val name = value.substring(0, separator).trim().takeIf(String::isNotBlank) ?: return null
        val version = value.substring(separator + 1).trim().substringBefore("+sha").takeIf(String::isNotBlank)
        return name to version
    }

    /**
     * Accepts one declaration object or an array of them. Names are compared lowercased; for
     * example, `[{name:"pnpm",version:"8"},{name:"PNPM"}]` gives pnpm with version 8.
     */
    private fun parseDevEnginesPackageManager(node: JsonNode?): Pair<String, String?>? {
        val declarations = sequence {
            when {
                node == null -> Unit
                node.isObject -> yield(node)
                node.isArray -> node.filter(JsonNode::isObject).forEach { yield(it) }
            }
        }
            .mapNotNull { declaration ->
                val name = declaration.path("name").asText().trim().lowercase()
                    .takeIf(String::isNotBlank) ?: return@mapNotNull null
                val version = declaration.path("version").asText().trim().takeIf(String::isNotBlank)
                name to version
            }
            .toList()

        val packageManagerNames = declarations.map { it.first }.distinct()
        // Declarations naming two different managers, or naming none, give no answer.
        if (packageManagerNames.size != 1) return null
        val versions = declarations.mapNotNull { it.second }.distinct()
        // Conflicting versions resolve to a null version rather than rejecting the manager.
        return packageManagerNames.single() to versions.singleOrNull()
    }

    /**
     * Any failure, including a missing file, becomes null.
     */
    private fun readJson(path: Path): JsonNode? =
        runCatching { mapper.readTree(path.toFile()) }.getOrNull()

    /** Walks up from [start], including the first directory that holds a `.git` marker and stopping there. */
    private fun ancestors(start: Path): List<Path> = buildList {
        // Without any `.git` entry, the walk runs to the filesystem root. A `.git` file counts as
        // well as a directory.
        var current: Path? = start
        while (current != null) {
            add(current)
            if (fileExists(current.resolve(GIT_MARKER))) break
            current = current.parent
        }
    }

    /**
     * With NOFOLLOW_LINKS, a symlink counts as present even when its target is missing.
     */
    private fun fileExists(path: Path): Boolean =
        Files.exists(path, LinkOption.NOFOLLOW_LINKS)

    private data class InferredManager(
        val name: String,
        val source: PackageManagerSource,
        val path: Path
    )

    /**
     * An empty instance means neither a lockfile nor a config file was found.
     */
    private data class ManagerInference(
        val manager: InferredManager? = null,
        val conflictingLockfiles: List<Path> = emptyList()
    )

    private companion object {
        const val PACKAGE_JSON = "package.json"
        const val PNPM_WORKSPACE = "pnpm-workspace.yaml"
        const val PNP_FILE = ".pnp.cjs"
        const val YARN_CONFIG = ".yarnrc.yml"
        const val YARN_CLASSIC_CONFIG = ".yarnrc"
        const val BUN_CONFIG = "bunfig.toml"
        const val GIT_MARKER = ".git"
        // Used only by configuredManagerName to decide which `volta`/`engines` keys name a
        // manager.
        val SUPPORTED_MANAGERS = listOf(NPM, YARN, PNPM, BUN)
        /** Lockfile names and the package manager each one implies. */
        val LOCKFILE_MANAGERS = listOf(
            "pnpm-lock.yaml" to PNPM,
            "yarn.lock" to YARN,
            "bun.lock" to BUN,
            "bun.lockb" to BUN,
            "package-lock.json" to NPM,
            "npm-shrinkwrap.json" to NPM
        )
        // Group 1 captures everything between `yarn-` and the final `.cjs` or `.js`.
        val YARN_RELEASE_PATTERN = Regex("""^yarn-(.+)\.(?:cjs|js)$""")

        const val NPM = "npm"
        const val YARN = "yarn"
        const val PNPM = "pnpm"
        const val BUN = "bun"
    }
}
