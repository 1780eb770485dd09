/*
 * Decides whether a target project reaches a source project through a local link instead of a
 * registry install, and labels the kind of link. It checks a portal:, link: or file: reference in
 * the declared version or in a resolutions entry, a workspace: version inside a shared pnpm or
 * Yarn workspace, Yarn Plug'n'Play, and redirected node_modules entries. detect first builds a
 * DetectionContext by walking up from the source root to the nearest directory holding .git,
 * snapshotting each ancestor's metadata files and node_modules/<name> entry. That snapshot is also
 * the cache key, so a cached answer is reused only while every inspected path keeps its existence,
 * modification time, size and file key. detectUncached then tries its rules in a fixed order and
 * returns the first one that applies, or null.
 */
package io.brilavio.services.scanning

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.LinkedDependencyInfo
import io.brilavio.model.LinkedDependencyKind
import io.brilavio.model.LinkedDependencyTransport
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import java.util.concurrent.ConcurrentHashMap

/**
 * Enriches resolved manifest dependencies with package-manager-agnostic local-link
 * evidence from the filesystem. Results are cached by both source/target identity
 * and the state of the relevant metadata files and link entries.
 */
class LinkedDependencyDetector(
    private val mapper: ObjectMapper
) {
    /**
     * Cache slot keyed by source root and target name; the stored entry is overwritten whenever
     * its key no longer matches.
     */
    private data class CacheLocation(
        val sourceRoot: Path,
        val targetName: String
    )

    /**
     * Equality of this key decides cache reuse, and it holds per-path attribute snapshots, so any
     * added, removed or touched metadata file or link entry makes the old entry stale.
     */
    private data class CacheKey(
        val targetRoot: Path,
        val targetVersion: String,
        val metadataStates: List<FileState>,
        val linkEntries: List<LinkEntryState>
    )

    private data class CachedDetection(
        val key: CacheKey,
        val result: LinkedDependencyInfo?
    )

    /**
     * Computed once per detect call: sourceRoot is absolute and normalized, and targetRoot is
     * resolved through links when the target exists.
     */
    private data class DetectionContext(
        val sourceRoot: Path,
        val targetRoot: Path,
        val ancestors: List<Path>,
        val linkEntries: List<LinkEntryState>,
        val cacheKey: CacheKey
    )

    /**
     * A missing path is recorded with exists false and default values, so a file appearing or
     * disappearing still changes the cache key.
     */
    private data class FileState(
        val path: Path,
        val exists: Boolean,
        val modifiedAt: FileTime? = null,
        val size: Long = 0L,
        val fileKey: String? = null
    )

    /**
     * realPath and redirected only carry meaning when exists is true, and transport is read only
     * for entries that are redirected.
     */
    private data class LinkEntryState(
        val path: Path,
        val exists: Boolean,
        val modifiedAt: FileTime? = null,
        val size: Long = 0L,
        val fileKey: String? = null,
        val realPath: Path? = null,
        val redirected: Boolean = false,
        val transport: LinkedDependencyTransport = LinkedDependencyTransport.SYMBOLIC_LINK
    )

    private data class ActualLink(
        val realPath: Path,
        val transport: LinkedDependencyTransport
    )

    /**
     * localReference matches these prefixes case-insensitively, in declaration order.
     */
    private enum class LocalProtocol(
        val prefix: String
    ) {
        PORTAL("portal:"),
        LINK("link:"),
        FILE("file:")
    }

    private data class LocalReference(
        val protocol: LocalProtocol,
        val path: String
    )

    private data class ResolvedReference(
        val protocol: LocalProtocol,
        val resolvedPath: Path
    )

    private enum class ProjectManager {
        YARN,
        PNPM,
        NPM,
        UNKNOWN
    }

    /**
     * Shared across calls; entries are replaced rather than merged, and nothing evicts them.
     */
    private val cache = ConcurrentHashMap<CacheLocation, CachedDetection>()

    fun detect(
        source: ManifestSnapshot,
        target: CurrentProjectInfo
    ): LinkedDependencyInfo? {
        // The context comes before the lookup because the cache key itself is read from the
        // filesystem, so even a hit pays for the attribute reads.
        val context = context(
            sourceRoot = source.projectRoot,
            target = target
        )
        val location = CacheLocation(context.sourceRoot, target.name)
        val cached = cache[location]
        // A null result is cached and reused like any other, as long as the fresh key equals the
        // stored one.
        if (cached != null && cached.key == context.cacheKey) {
            return cached.result
        }

        val detection = detectUncached(source, target, context)
        // Two concurrent callers for the same location may both compute; the later write is the
        // one that remains.
        cache[location] = CachedDetection(
            key = context.cacheKey,
            result = detection
        )
        return detection
    }

    /**
     * Rules are tried in precedence order: a local reference in the declared version, a matching
     * resolutions entry, a workspace: version, a declared dependency in a Yarn PnP workspace, and
     * finally any redirected node_modules entry.
     */
    private fun detectUncached(
        source: ManifestSnapshot,
        target: CurrentProjectInfo,
        context: DetectionContext
    ): LinkedDependencyInfo? {
        val declaredDependency = source.dependencies.firstOrNull { it.name == target.name }
        val declared = declaredDependency != null
        val manager = projectManager(context.ancestors)
        // PnP counts as enabled if any ancestor up to the repository root holds .pnp.cjs, not only
        // the source root.
        val pnpEnabled = context.ancestors.any { fileExists(it.resolve(PNP_FILE)) }
        val workspaceManager = workspaceManager(
            sourceRoot = context.sourceRoot,
            targetRoot = context.targetRoot,
            ancestors = context.ancestors
        )
        // Takes the nearest ancestor entry that is redirected, resolves to the target root, and
        // whose package.json name equals the target name; an unnamed or differently named package
        // there is ignored.
        val actualLink = context.linkEntries
            .asSequence()
            .filter { it.redirected && it.realPath != null && samePath(it.realPath, context.targetRoot) }
            .mapNotNull { state ->
                val realPath = state.realPath ?: return@mapNotNull null
                val actualName = packageName(realPath)
                if (actualName == target.name) {
                    ActualLink(realPath, state.transport)
                } else {
                    null
                }
            }
            .firstOrNull()

        // The return inside this chain leaves detectUncached. Example: the declared version
        // portal:../ui with project root /repo/app resolves to /repo/ui. If that is the target
        // root, the kind is YARN_PORTAL, or YARN_PNP_LINK under PnP. An actual link's transport
        // takes priority over PNP or LOCAL_PROTOCOL.
        declaredDependency?.version
            ?.let(::localReference)
            ?.let { reference ->
                resolveReference(
                    ownerRoot = source.projectRoot,
                    reference = reference
                )?.takeIf { samePath(it, context.targetRoot) }
                    ?.let { resolved ->
                    val transport = actualLink?.transport ?: if (pnpEnabled) {
                        LinkedDependencyTransport.PNP
                    } else {
                        LinkedDependencyTransport.LOCAL_PROTOCOL
                    }

                    return LinkedDependencyInfo(
                        localReferenceKind(
                            reference.protocol,
                            manager,
                            pnpEnabled
                        ),
                        transport,
                        resolved,
                        declaredInManifest = true
                    )
                }
            }

        // The kind is computed with YARN as manager, so a link: resolution yields LINK_PROTOCOL
        // and never PNPM_LINK. declared only reports whether the manifest lists the target.
        findLinkedResolution(
            ancestors = context.ancestors,
            targetName = target.name,
            targetRoot = context.targetRoot
        )?.let { linked ->
            val transport = actualLink?.transport ?: if (pnpEnabled) {
                LinkedDependencyTransport.PNP
            } else {
                LinkedDependencyTransport.LOCAL_PROTOCOL
            }

            return LinkedDependencyInfo(
                kind = localReferenceKind(linked.protocol, ProjectManager.YARN, pnpEnabled),
                transport = transport,
                resolvedPath = linked.resolvedPath,
                declaredInManifest = declared
            )
        }

        // Applies only when source and target share a pnpm or Yarn workspace. A workspace: version
        // with no matching link entry and without Yarn PnP falls through to the later rules.
        if (declaredDependency?.version?.trim()?.startsWith("workspace:") == true &&
            workspaceManager != null
        ) {
            if (pnpEnabled && workspaceManager == ProjectManager.YARN) {
                return LinkedDependencyInfo(
                    kind = LinkedDependencyKind.YARN_PNP_WORKSPACE,
                    transport = LinkedDependencyTransport.PNP,
                    resolvedPath = context.targetRoot,
                    declaredInManifest = true
                )
            }

            if (actualLink != null) {
                return LinkedDependencyInfo(
                    kind = workspaceKind(workspaceManager, pnp = false),
                    transport = actualLink.transport,
                    resolvedPath = actualLink.realPath,
                    declaredInManifest = true
                )
            }
        }

        // Also reached for declared versions that are not workspace:, so any declared dependency
        // in a shared Yarn workspace with PnP enabled is reported as a PnP workspace link.
        if (pnpEnabled && declared && workspaceManager == ProjectManager.YARN) {
            return LinkedDependencyInfo(
                kind = LinkedDependencyKind.YARN_PNP_WORKSPACE,
                transport = LinkedDependencyTransport.PNP,
                resolvedPath = context.targetRoot,
                declaredInManifest = true
            )
        }

        if (actualLink == null) {
            return null
        }

        // The kind prefers the shared workspace manager; otherwise it uses the manager found from
        // lockfiles and config markers.
        return LinkedDependencyInfo(
            kind = when {
                workspaceManager != null -> workspaceKind(workspaceManager, pnp = false)
                manager == ProjectManager.PNPM -> LinkedDependencyKind.PNPM_LINK
                manager == ProjectManager.YARN -> LinkedDependencyKind.YARN_CLASSIC_LINK
                manager == ProjectManager.NPM -> LinkedDependencyKind.NPM_LINK
                else -> LinkedDependencyKind.NODE_MODULES_LINK
            },
            transport = actualLink.transport,
            resolvedPath = actualLink.realPath,
            declaredInManifest = declared
        )
    }

    /**
     * Example: source /repo/apps/web with .git at /repo gives three ancestors. The metadata list
     * then holds 3 × 7 file states plus the target package.json, and the link entries are the
     * node_modules/<name> paths under web, apps and repo, in that order.
     */
    private fun context(
        sourceRoot: Path,
        target: CurrentProjectInfo
    ): DetectionContext {
        val normalizedSource = sourceRoot.toAbsolutePath().normalize()
        val normalizedTarget = realPathOrAbsolute(target.root)
        val ancestors = ancestors(normalizedSource)
        val metadataStates = buildList {
            ancestors.forEach { root ->
                METADATA_FILE_NAMES.forEach { name ->
                    add(root.resolve(name).fileState())
                }
            }
            add(normalizedTarget.resolve(PACKAGE_JSON).fileState())
        }
        val linkEntries = ancestors.map { root ->
            root.resolve(NODE_MODULES).resolve(target.name).linkEntryState()
        }

        return DetectionContext(
            sourceRoot = normalizedSource,
            targetRoot = normalizedTarget,
            ancestors = ancestors,
            linkEntries = linkEntries,
            cacheKey = CacheKey(
                targetRoot = normalizedTarget,
                targetVersion = target.version,
                metadataStates = metadataStates,
                linkEntries = linkEntries
            )
        )
    }

    /**
     * Attributes are read without following links, so the entry itself, not what it points to,
     * feeds the cache key.
     */
    private fun Path.linkEntryState(): LinkEntryState {
        val attributes = runCatching {
            Files.readAttributes(this, BasicFileAttributes::class.java, NOFOLLOW_LINKS)
        }.getOrNull() ?: return LinkEntryState(this, exists = false)

        val realPath = runCatching { toRealPath() }.getOrNull()
        // This is where the entry would live if nothing redirected it: the parent's real path plus
        // the entry name, or the plain absolute path if the parent cannot be resolved.
        val expectedRealPath = runCatching {
            parent.toRealPath().resolve(fileName).normalize()
        }.getOrElse { toAbsolutePath().normalize() }
        val symbolicLink = Files.isSymbolicLink(this)
        // A non-symlink counts as redirected when resolving it lands somewhere else; a plain
        // directory whose real path equals the expected one is not redirected.
        val redirected = symbolicLink ||
            (realPath != null && realPath != expectedRealPath)

        return LinkEntryState(
            path = this,
            exists = true,
            modifiedAt = attributes.lastModifiedTime(),
            size = attributes.size(),
            fileKey = attributes.fileKey()?.toString(),
            realPath = realPath,
            redirected = redirected,
            transport = if (symbolicLink) {
                LinkedDependencyTransport.SYMBOLIC_LINK
            } else {
                // Every existing entry that is not a symbolic link gets this label, but the label
                // is only used once redirected is true.
                LinkedDependencyTransport.WINDOWS_JUNCTION
            }
        )
    }

    /**
     * Scans ancestors from the source root upward. Each resolutions value is resolved relative to
     * the directory of the package.json that declares it.
     */
    private fun findLinkedResolution(
        ancestors: List<Path>,
        targetName: String,
        targetRoot: Path
    ): ResolvedReference? {
        ancestors.forEach { root ->
            val packageJson = readJson(root.resolve(PACKAGE_JSON)) ?: return@forEach
            val resolutions = packageJson.path("resolutions")
            if (!resolutions.isObject) {
                return@forEach
            }

            // Entries are visited in JSON order; a non-local value, an unresolvable path, or a
            // path to another directory moves on to the next entry.
            val entries = resolutions.fields()
            while (entries.hasNext()) {
                val (selector, value) = entries.next()
                if (!selector.resolutionTargets(targetName)) {
                    continue
                }

                val reference = localReference(value.asText()) ?: continue
                val resolved = resolveReference(root, reference) ?: continue
                if (samePath(resolved, targetRoot)) {
                    return ResolvedReference(
                        protocol = reference.protocol,
                        resolvedPath = resolved
                    )
                }
            }
        }

        return null
    }

    private fun String.resolutionTargets(targetName: String): Boolean {
        val selector = trim()
        return selector == targetName ||
            selector.startsWith("$targetName@") ||
            selector.endsWith("/$targetName")
    }

    /**
     * Example: portal:../ui::locator=app yields PORTAL with path ../ui, while ^1.0.0 matches no
     * prefix and gives null.
     */
    private fun localReference(value: String): LocalReference? {
        val trimmed = value.trim()
        LocalProtocol.entries.forEach { protocol ->
            if (!trimmed.startsWith(protocol.prefix, ignoreCase = true)) {
                return@forEach
            }
            // Text after :: is dropped. If only blanks remain, the return null leaves the whole
            // function, so no later protocol is tried.
            val path = trimmed
                .substring(protocol.prefix.length)
                .substringBefore("::")
                .takeIf(String::isNotBlank)
                ?: return null
            return LocalReference(protocol, path)
        }
        return null
    }

    /**
     * toRealPath needs the path to exist and follows links, so a missing directory or an
     * unparseable path string gives null.
     */
    private fun resolveReference(
        ownerRoot: Path,
        reference: LocalReference
    ): Path? {
        val rawPath = runCatching { Path.of(reference.path) }.getOrNull() ?: return null
        val candidate = if (rawPath.isAbsolute) rawPath else ownerRoot.resolve(rawPath)
        return runCatching { candidate.toRealPath() }.getOrNull()
    }

    /**
     * PORTAL depends on PnP, LINK depends on whether the manager is pnpm, and FILE always maps to
     * FILE_PROTOCOL.
     */
    private fun localReferenceKind(
        protocol: LocalProtocol,
        manager: ProjectManager,
        pnp: Boolean
    ): LinkedDependencyKind = when (protocol) {
        LocalProtocol.PORTAL -> if (pnp) {
            LinkedDependencyKind.YARN_PNP_LINK
        } else {
            LinkedDependencyKind.YARN_PORTAL
        }
        LocalProtocol.LINK -> if (manager == ProjectManager.PNPM) {
            LinkedDependencyKind.PNPM_LINK
        } else {
            LinkedDependencyKind.LINK_PROTOCOL
        }
        LocalProtocol.FILE -> LinkedDependencyKind.FILE_PROTOCOL
    }

    /**
     * All ancestors are checked for a pnpm workspace before any Yarn workspaces field. A pnpm
     * workspace holding both projects wins even when a nearer package.json declares Yarn
     * workspaces.
     */
    private fun workspaceManager(
        sourceRoot: Path,
        targetRoot: Path,
        ancestors: List<Path>
    ): ProjectManager? {
        ancestors.forEach { root ->
            val workspaceFile = root.resolve(PNPM_WORKSPACE)
            if (!fileExists(workspaceFile)) {
                return@forEach
            }

            // A workspace file without a packages block gives no patterns, yet workspaceContains
            // still accepts a project that is the workspace root itself.
            val patterns = pnpmWorkspacePatterns(workspaceFile)
            if (
                workspaceContains(root, sourceRoot, patterns) &&
                workspaceContains(root, targetRoot, patterns)
            ) {
                return ProjectManager.PNPM
            }
        }

        ancestors.forEach { root ->
            val patterns = yarnWorkspacePatterns(root.resolve(PACKAGE_JSON))
            if (
                patterns.isNotEmpty() &&
                workspaceContains(root, sourceRoot, patterns) &&
                workspaceContains(root, targetRoot, patterns)
            ) {
                return ProjectManager.YARN
            }
        }

        return null
    }

    private fun workspaceKind(
        manager: ProjectManager,
        pnp: Boolean
    ): LinkedDependencyKind = when (manager) {
        ProjectManager.PNPM -> LinkedDependencyKind.PNPM_WORKSPACE
        ProjectManager.YARN -> if (pnp) {
            LinkedDependencyKind.YARN_PNP_WORKSPACE
        } else {
            LinkedDependencyKind.YARN_WORKSPACE
        }
        ProjectManager.NPM,
        ProjectManager.UNKNOWN -> LinkedDependencyKind.NODE_MODULES_LINK
    }

    private fun workspaceContains(
        root: Path,
        projectRoot: Path,
        patterns: List<String>
    ): Boolean {
        val canonicalRoot = realPathOrAbsolute(root)
        val canonicalProject = realPathOrAbsolute(projectRoot)
        // Both sides are canonicalized so a project reached through a link is judged by where it
        // really lives; a project outside the root is never contained.
        if (!canonicalProject.startsWith(canonicalRoot)) {
            return false
        }
        if (samePath(canonicalRoot, canonicalProject)) {
            return true
        }

        val relativePath = canonicalRoot
            .relativize(canonicalProject)
            .joinToString(separator = "/") { it.toString() }
        val positivePatterns = patterns.filterNot { it.startsWith('!') }
        val negativePatterns = patterns
            .filter { it.startsWith('!') }
            .map { it.removePrefix("!") }

        return positivePatterns.any { pattern ->
            relativePath.globMatches(pattern)
        } && negativePatterns.none { pattern ->
            relativePath.globMatches(pattern)
        }
    }

    /**
     * Accepts both the array form and the object form with a packages array; blank entries are
     * dropped.
     */
    private fun yarnWorkspacePatterns(packageJson: Path): List<String> {
        val packageJsonTree = readJson(packageJson) ?: return emptyList()
        val workspaces = packageJsonTree.path("workspaces")
        val packages = when {
            workspaces.isArray -> workspaces
            else -> workspaces.path("packages")
        }
        if (!packages.isArray) {
            return emptyList()
        }
        return packages.map { it.asText() }.filter { it.isNotBlank() }
    }

    /**
     * Reads the packages list line by line instead of parsing full YAML; an unreadable file gives
     * an empty list.
     */
    private fun pnpmWorkspacePatterns(path: Path): List<String> {
        val lines = runCatching { path.toFile().readLines() }.getOrDefault(emptyList())
        val packagesIndex = lines.indexOfFirst { it.trim() == "packages:" }
        if (packagesIndex < 0) {
            return emptyList()
        }

        val blockIndent = lines[packagesIndex].indexOfFirst { !it.isWhitespace() }.coerceAtLeast(0)
        return lines
            .drop(packagesIndex + 1)
            .takeWhile { line ->
                val trimmed = line.trimStart()
                when {
                    line.isBlank() || trimmed.startsWith('#') -> true
                    // List items may stand at the key's own indentation, as YAML allows.
                    else -> line.indexOfFirst { !it.isWhitespace() }.coerceAtLeast(0).let { indent ->
                        indent > blockIndent || indent == blockIndent && trimmed.startsWith('-')
                    }
                }
            }
            .mapNotNull { line ->
                val trimmed = line.trim()
                if (!trimmed.startsWith("-")) {
                    null
                } else {
                    // A trailing comment starting with space-hash is cut off before the quotes are
                    // trimmed, and lines that do not start with a dash are skipped.
                    trimmed.removePrefix("-")
                        .trim()
                        .substringBefore(" #")
                        .trim('"', '\'')
                        .takeIf(String::isNotBlank)
                }
            }
    }

    private fun String.globMatches(pattern: String): Boolean {
        val normalizedPattern = pattern.trim().trim('/').replace('\\', '/')
        val regexPattern = buildString {
            append('^')
            var index = 0
            while (index < normalizedPattern.length) {
                val char = normalizedPattern[index]
                when {
                    char == '*' && index + 1 < normalizedPattern.length &&
                        normalizedPattern[index + 1] == '*' -> {
                        append(".*")
                        // Skips the second star, so ** consumes two characters.
                        index++
                    }
                    char == '*' -> append("[^/]*")
                    char == '?' -> append("[^/]")
                    else -> append(Regex.escape(char.toString()))
                }
                index++
            }
            append('$')
        }
        return Regex(regexPattern).matches(replace('\\', '/'))
    }

    /**
     * The nearest ancestor holding any marker decides. Within one directory, pnpm markers beat
     * Yarn markers, which beat package-lock.json.
     */
    private fun projectManager(ancestors: List<Path>): ProjectManager {
        ancestors.forEach { root ->
            when {
                fileExists(root.resolve(PNPM_LOCK)) ||
                    fileExists(root.resolve(PNPM_WORKSPACE)) -> return ProjectManager.PNPM

                fileExists(root.resolve(YARN_LOCK)) ||
                    fileExists(root.resolve(YARN_CONFIG)) ||
                    fileExists(root.resolve(PNP_FILE)) -> return ProjectManager.YARN

                fileExists(root.resolve(PACKAGE_LOCK)) -> return ProjectManager.NPM
            }
        }

        return ProjectManager.UNKNOWN
    }

    /**
     * A missing or unreadable file or a blank name gives null, so that package never counts as the
     * target.
     */
    private fun packageName(root: Path): String? {
        val packageJson = readJson(root.resolve(PACKAGE_JSON)) ?: return null
        return packageJson.path("name").asText().takeIf(String::isNotBlank)
    }

    private fun readJson(path: Path): JsonNode? {
        // Any read or parse failure, including a missing file, becomes null.
        return runCatching { mapper.readTree(path.toFile()) }.getOrNull()
    }

    private fun Path.fileState(): FileState {
        val attributes = runCatching {
            Files.readAttributes(this, BasicFileAttributes::class.java, NOFOLLOW_LINKS)
        }.getOrNull() ?: return FileState(this, exists = false)

        return FileState(
            path = this,
            exists = true,
            modifiedAt = attributes.lastModifiedTime(),
            size = attributes.size(),
            fileKey = attributes.fileKey()?.toString()
        )
    }

    private fun fileExists(path: Path): Boolean =
        Files.exists(path, NOFOLLOW_LINKS)

    /**
     * Compares the paths lexically first, then falls back to isSameFile, which needs both paths to
     * exist; any failure counts as different.
     */
    private fun samePath(first: Path, second: Path): Boolean {
        if (first.toAbsolutePath().normalize() == second.toAbsolutePath().normalize()) {
            return true
        }
        return runCatching { Files.isSameFile(first, second) }.getOrDefault(false)
    }

    private fun realPathOrAbsolute(path: Path): Path =
        runCatching { path.toRealPath() }.getOrElse { path.toAbsolutePath().normalize() }

    /**
     * Stops at the first directory with a .git entry, whether file or directory, including the
     * start itself; without one the list runs to the filesystem root.
     */
    private fun ancestors(start: Path): List<Path> {
        val result = mutableListOf<Path>()
        var current: Path? = start
        while (current != null) {
            result.add(current)
            if (fileExists(current.resolve(GIT_MARKER))) {
                break
            }
            current = current.parent
        }
        return result
    }

    private companion object {
        const val PACKAGE_JSON = "package.json"
        const val NODE_MODULES = "node_modules"
        const val YARN_LOCK = "yarn.lock"
        const val PNPM_LOCK = "pnpm-lock.yaml"
        const val PACKAGE_LOCK = "package-lock.json"
        const val PNPM_WORKSPACE = "pnpm-workspace.yaml"
        const val PNP_FILE = ".pnp.cjs"
        const val YARN_CONFIG = ".yarnrc.yml"
        const val GIT_MARKER = ".git"

        /**
         * These files are recorded per ancestor in the cache key and cover every marker that
         * projectManager, workspaceManager, findLinkedResolution and the PnP check read.
         */
        val METADATA_FILE_NAMES = listOf(
            PACKAGE_JSON,
            YARN_LOCK,
            PNPM_LOCK,
            PACKAGE_LOCK,
            PNPM_WORKSPACE,
            PNP_FILE,
            YARN_CONFIG
        )
    }
}
