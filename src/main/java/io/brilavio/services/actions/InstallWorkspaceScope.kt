/*
 * Chooses the directory an install treats as its root and lists the node_modules and Yarn state
 * paths under it. Workspace globs come from pnpm-workspace.yaml when it declares a packages key,
 * and otherwise from package.json. Both root and cleanPaths read them through patterns and test
 * directories against them with matches.
 */
package io.brilavio.services.actions

import com.fasterxml.jackson.databind.ObjectMapper
import io.brilavio.services.scanning.NpmProjectDiscovery
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path

object InstallWorkspaceScope {
    /**
     * Resolves the install boundary for the given project directory.
     *
     * Walks up from the selected directory and returns the first ancestor whose workspace patterns
     * (pnpm-workspace.yaml or package.json) match the selected directory. The walk stops at the
     * first directory containing .git; if nothing matches, the selected directory is returned.
     */
    fun root(project: Path): Path {
        val selected = project.toAbsolutePath().normalize()
        var directory = selected
        while (true) {
            val patterns = patterns(directory)
            if (patterns.isNotEmpty()) {
                if (directory == selected || matches(directory, selected, patterns)) return directory
            }
            // This check comes after the pattern test, so a repository root whose workspaces match
            // the selected directory is still returned.
            if (Files.exists(directory.resolve(".git"))) return selected
            val parent = directory.parent ?: return selected
            directory = parent
        }
    }

    /**
     * Returns root-relative, slash-joined paths: the root node_modules, one per matching workspace
     * package (e.g. packages/app/node_modules), and Yarn state when modernYarn is set.
     */
    fun cleanPaths(root: Path, modernYarn: Boolean): List<String> {
        val paths = mutableListOf("node_modules")
        val patterns = patterns(root)
        if (patterns.isNotEmpty()) {
            NpmProjectDiscovery.collect(root, NpmProjectDiscovery.MAX_CONFIGURABLE_DEPTH, listOf(root.resolve(".yarn")))
                .filter { it != root && matches(root, it, patterns) }
                .mapTo(paths) { root.relativize(it.resolve("node_modules")).joinToString("/") }
        }
        if (modernYarn) paths += listOf(".yarn/install-state.gz", ".yarn/unplugged")
        return paths.distinct()
    }

    private fun patterns(root: Path): List<String> {
        val yaml = root.resolve("pnpm-workspace.yaml")
        if (Files.isRegularFile(yaml)) {
            val lines = Files.readAllLines(yaml)
            val index = lines.indexOfFirst { it.trimStart().startsWith("packages:") }
            if (index >= 0) {
                val inline = lines[index].substringAfter("packages:").trim()
                if (inline.startsWith('[') && inline.endsWith(']')) {
                    return inline.removeSurrounding("[", "]").split(',')
                        .map { it.trim().trim('\'', '"') }.filter(String::isNotBlank)
                }
                // Block list: take indented, blank or "-" lines following the packages key.
                return lines.drop(index + 1).takeWhile { line ->
                    line.isBlank() || line.startsWith(' ') || line.startsWith('\t') || line.trimStart().startsWith('-')
                }.mapNotNull { raw ->
                    val line = raw.trim()
                    // Non-dash lines inside the block are skipped, and a trailing " #" comment is
                    // cut from each entry.
                    if (!line.startsWith('-')) return@mapNotNull null
                    line.removePrefix("-").substringBefore(" #").trim().trim('\'', '"').takeIf(String::isNotBlank)
                }
            }
        }

        // This point is reached only without a usable pnpm packages key; a missing or unreadable
        // package.json yields no patterns.
        val node = runCatching { mapper.readTree(root.resolve("package.json").toFile()) }.getOrNull() ?: return emptyList()
        val workspaces = node.path("workspaces")
        // Accepts workspaces as an array or as an object holding a packages array; any other shape
        // yields an empty list.
        val values = if (workspaces.isArray) workspaces else workspaces.path("packages")
        return values.takeIf { it.isArray }?.mapNotNull { it.asText().takeIf(String::isNotBlank) } ?: emptyList()
    }

    private fun matches(root: Path, candidate: Path, patterns: List<String>): Boolean {
        if (!candidate.startsWith(root)) return false
        val relative = root.relativize(candidate)
        // A "!" pattern excludes a path even when a positive pattern selects it, whatever the
        // order of the patterns.
        val selected = patterns.filterNot { it.startsWith('!') }.any { matchesPattern(relative, it) }
        val excluded = patterns.filter { it.startsWith('!') }.any { matchesPattern(relative, it) }
        return selected && !excluded
    }

    private fun matchesPattern(relative: Path, pattern: String): Boolean =
        runCatching {
            FileSystems.getDefault()
                .getPathMatcher("glob:${pattern.removePrefix("!").trimEnd('/')}")
                .matches(relative)
        }.getOrDefault(false)

    private val mapper = ObjectMapper()
}
