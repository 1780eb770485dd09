/*
 * Collects `resolutions` entries from a project's package.json and, for a workspace member, from
 * the first enclosing manifest whose workspaces patterns include it. The upward search stops at a
 * directory holding `.git`, and sourceManifest records which manifest was matched last.
 * Separately, matches tests a package name and resolved reference against a rule's selector. It
 * uses the selector's last name segment and the optional version after its '@'.
 */
package io.brilavio.services.scanning

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.brilavio.model.ConsumerResolution
import java.nio.file.Files
import java.nio.file.Path

/** Reads raw `resolutions` declarations from the project manifest and an enclosing workspace root. */
internal class ConsumerResolutionsReader(private val mapper: ObjectMapper) {
    /** Manifest owner of the last declarations returned by [read]. */
    var sourceManifest: Path? = null
        private set

    fun read(root: Path, manifest: JsonNode): List<ConsumerResolution> {
        val normalized = root.toAbsolutePath().normalize()
        // Reset on every call so an earlier read's workspace root doesn't linger.
        sourceManifest = normalized.resolve("package.json")
        val declarations = declarations(normalized.resolve("package.json"), manifest).toMutableList()
        // A `.git` entry in the project itself marks it as the repository root, so no enclosing
        // workspace is searched.
        if (Files.exists(normalized.resolve(".git"))) return declarations
        var candidate = normalized.parent
        while (candidate != null) {
            // Unreadable or invalid manifests yield null, and the walk moves on to the next
            // parent.
            val parent = runCatching { mapper.readTree(Files.readString(candidate.resolve("package.json"))) }.getOrNull()
            if (parent != null && containsWorkspace(candidate, normalized, parent)) {
                sourceManifest = candidate.resolve("package.json")
                // The project's own entries stay first in the list, followed by the workspace
                // root's.
                declarations += declarations(candidate.resolve("package.json"), parent)
                break
            }
            // Checked after the workspace test, so a repository root can still be the workspace
            // root, but nothing above it is searched.
            if (Files.exists(candidate.resolve(".git"))) break
            candidate = candidate.parent
        }
        return declarations
    }

    fun matches(rule: ConsumerResolution, name: String, reference: String): Boolean {
        val target = target(rule.selector).first
        val nameStart = target.indexOf('@', 1)
        val namePattern = if (nameStart >= 0) target.substring(0, nameStart) else target
        val versionQualifier = if (nameStart >= 0) target.substring(nameStart + 1).removePrefix("npm:") else null
        val comparableVersion = if (reference.startsWith("npm:")) reference.substringAfterLast('@') else reference
        if (versionQualifier != null && versionQualifier != comparableVersion) return false
        val regex = buildString {
            append('^')
            // '*' and '?' match within one path segment only, and every other character is escaped
            // to match literally.
            namePattern.forEach { when (it) {
                '*' -> append("[^/]*")
                '?' -> append("[^/]")
                else -> append(Regex.escape(it.toString()))
            } }
            append('$')
        }
        return Regex(regex).matches(name)
    }

    private fun declarations(path: Path, root: JsonNode) = root.path("resolutions").fields().asSequence()
        .filter { it.value.isTextual }
        .map { (selector, value) ->
            val (_, scope) = target(selector)
            ConsumerResolution(selector, value.asText(), path, scope.isNotEmpty() && scope != "**")
        }
        .toList()

    private fun target(selector: String): Pair<String, String> {
        val parts = selector.trim().split('/')
        // A second-to-last segment starting with '@' is a scope, so "parent/@scope/name" splits
        // into "@scope/name" and "parent".
        val nameSize = if (parts.size >= 2 && parts[parts.lastIndex - 1].startsWith('@')) 2 else 1
        return parts.takeLast(nameSize).joinToString("/") to parts.dropLast(nameSize).joinToString("/")
    }

    private fun containsWorkspace(parent: Path, child: Path, root: JsonNode): Boolean {
        val patternsNode = root.path("workspaces")
        // Accepts both the array form and the object form with a packages array; anything else
        // yields no patterns and so no match.
        val patterns = if (patternsNode.isArray) patternsNode else patternsNode.path("packages")
        val relative = parent.relativize(child)
        val values = patterns.filter(JsonNode::isTextual).map(JsonNode::asText)
        // A member path must match some plain pattern and no pattern negated with '!'.
        return values.any { !it.startsWith('!') && matches(parent, relative, it) } &&
            values.none { it.startsWith('!') && matches(parent, relative, it.drop(1)) }
    }

    /**
     * A malformed glob counts as no match instead of throwing.
     */
    private fun matches(parent: Path, relative: Path, pattern: String): Boolean = runCatching {
        parent.fileSystem.getPathMatcher("glob:$pattern").matches(relative)
    }.getOrDefault(false)
}
