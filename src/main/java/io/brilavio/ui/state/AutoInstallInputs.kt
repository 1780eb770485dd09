/*
 * Keeps a SHA-256 hash for each package-manager input file that can affect the current project's
 * dependency resolution, and reports whether any of a given set of paths now hashes differently.
 * configure must run first: it fixes the project root and an upper boundary, then hashes the input
 * files in each directory from the root up to that boundary. changed stores each new hash as it
 * reports, so the same content reported twice yields false the second time. For package.json only
 * the resolution fields are hashed, with keys sorted, so other edits and key reordering are
 * ignored.
 */
package io.brilavio.ui.state

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import io.brilavio.model.CurrentProjectInfo
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** Compares package-resolution inputs without reacting to local metadata churn. */
internal class AutoInstallInputs {
    private val mapper = ObjectMapper()
    private var root: Path? = null
    private var managerRoot: Path? = null
    private val fingerprints = mutableMapOf<Path, String>()

    fun configure(project: CurrentProjectInfo?) {
        val previousPaths = fingerprints.keys.toList()
        root = project?.root?.toAbsolutePath()?.normalize()
        val manifestRoot = project?.packageManager?.sourcePath?.parent?.toAbsolutePath()?.normalize()
        // The manifest's directory becomes the boundary only when it contains the root; otherwise
        // the root itself is the boundary, so the boundary is always the root or one of its
        // ancestors.
        managerRoot = manifestRoot.takeIf { it != null && root?.startsWith(it) == true } ?: root
        fingerprints.clear()
        val start = root ?: return
        // Since the boundary is the root or an ancestor of it, this upward walk always ends at the
        // boundary, and with the root as the boundary it visits only the root.
        generateSequence(start) { current ->
            if (current == managerRoot) null else current.parent
        }
            .flatMap { directory -> INPUT_FILES.asSequence().map(directory::resolve) }
            .forEach { path -> fingerprint(path)?.let { fingerprints[path] = it } }
        // Paths tracked before reconfiguring are kept while they still qualify, for example
        // package.json files nested below the root that the upward walk never visits.
        previousPaths.filter(::relevant).forEach { path ->
            fingerprint(path)?.let { fingerprints[path] = it }
        }
    }

    fun changed(paths: Set<Path>): Boolean {
        var changed = false
        paths.map { it.toAbsolutePath().normalize() }.filter(::relevant).forEach { path ->
            val next = fingerprint(path) ?: return@forEach
            // put returns the previous hash, so a path seen for the first time also counts as
            // changed.
            if (fingerprints.put(path, next) != next) changed = true
        }
        return changed
    }

    private fun relevant(path: Path): Boolean {
        val projectRoot = root ?: return false
        if (path.fileName.toString() !in INPUT_FILES) return false
        val boundary = managerRoot ?: projectRoot
        if (!path.startsWith(boundary)) return false
        if (boundary.relativize(path).any { it.toString() in EXCLUDED_DIRECTORIES }) return false
        // Accepts files below the root, or files in a directory on the chain from the root up to
        // the boundary; a sibling folder of the root inside the boundary is rejected.
        return path.startsWith(projectRoot) || projectRoot.startsWith(path.parent)
    }

    private fun fingerprint(path: Path): String? = runCatching {
        // A missing file gets a fixed marker that no hex digest equals, so both deleting and
        // re-creating a file register as changes.
        if (!Files.exists(path)) return@runCatching "missing"
        // Files over 1 MiB get no hash, so they are neither stored nor reported.
        if (Files.size(path) > 1024 * 1024) return@runCatching null
        val content = Files.readAllBytes(path)
        val bytes = if (path.fileName.toString() == "package.json") {
            val parsed = mapper.readTree(content)
            if (!parsed.isObject) return@runCatching null
            val selected: ObjectNode = JsonNodeFactory.instance.objectNode()
            MANIFEST_FIELDS.forEach { key -> parsed[key]?.let { selected.set<JsonNode>(key, it) } }
            mapper.writeValueAsBytes(selected.canonical())
        } else content
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }.getOrNull()

    /**
     * Rebuilds objects with their keys sorted at every depth but keeps array order, so manifests
     * that differ only in key order give equal bytes.
     */
    private fun JsonNode.canonical(): JsonNode = when {
        isObject -> JsonNodeFactory.instance.objectNode().also { result ->
            fieldNames().asSequence().sorted().forEach { name -> result.set<JsonNode>(name, get(name).canonical()) }
        }
        isArray -> JsonNodeFactory.instance.arrayNode().also { result -> forEach { result.add(it.canonical()) } }
        else -> this
    }

    companion object {
        val INPUT_FILES = setOf(
            "package.json",
            "pnpm-workspace.yaml",
            ".npmrc",
            ".yarnrc",
            ".yarnrc.yml",
            "bunfig.toml",
        )
        private val MANIFEST_FIELDS = listOf(
            "name",
            "version",
            "dependencies",
            "devDependencies",
            "peerDependencies",
            "peerDependenciesMeta",
            "optionalDependencies",
            "bundledDependencies",
            "bundleDependencies",
            "resolutions",
            "overrides",
            "pnpm",
            "workspaces",
            "packageManager",
            "devEngines",
            "engines",
            "os",
            "cpu",
        )
        private val EXCLUDED_DIRECTORIES = setOf(
            "node_modules",
            ".git",
            ".yarn",
            ".pnpm-store",
            ".idea",
            "build",
            "dist",
        )
    }
}
