/*
 * Reads a yarn.lock into a LockfileGraph. The classic (v1) form is read line by line: an entry key
 * lists its descriptors ("a@^1", "a@^1.1"), followed by `version "x"` and `dependencies:` blocks of
 * `name "range"` lines. The Berry form, recognised by its __metadata entry, is YAML and goes through
 * SimpleYamlMap; its dependency ranges may omit the npm: protocol that the entry keys carry. Every
 * descriptor of an entry maps to one package id: the Berry resolution, or name@version in the classic
 * form. Dependencies resolve through their exact descriptor; one the lockfile does not list falls
 * back to the packages of that name whose version satisfies the range (or all of them) and is marked
 * inferred. Root edges come from the project's Berry workspace entry, otherwise from the declared
 * dependencies, with kinds taken from the declarations. A lockfile without entries yields null.
 */
package io.brilavio.services.scanning

import io.brilavio.model.DependencyChainOrigin
import io.brilavio.model.DependencyKind
import io.brilavio.services.DependencyVersionMatcher
import java.nio.file.Files
import java.nio.file.Path

internal class YarnLockGraphParser : LockfileGraphParser {
    override val fileName = "yarn.lock"

    override fun parse(path: Path, rootDependencies: List<DeclaredDependency>, projectRoot: Path): LockfileGraph? {
        val lines = Files.readAllLines(path)
        val berry = lines.any { it.trimEnd() == "__metadata:" }
        val entries = if (berry) berryEntries(lines) else classicEntries(lines)
        val packages = LinkedHashMap<String, LockfilePackage>()
        val idsByDescriptor = HashMap<String, String>()
        val idsByName = LinkedHashMap<String, LinkedHashSet<String>>()
        // The first entry for an id defines the package; a later classic entry with the same
        // name and version only adds its descriptors.
        val definingEntries = LinkedHashMap<String, YarnEntry>()
        entries.forEach { entry ->
            val name = entry.descriptors.firstNotNullOfOrNull(::descriptorName) ?: return@forEach
            val id = entry.resolution ?: "$name@${entry.version}"
            entry.descriptors.forEach { idsByDescriptor[it] = id }
            if (id in packages) return@forEach
            idsByName.getOrPut(name) { LinkedHashSet() }.add(id)
            packages[id] = LockfilePackage(id, name, entry.version, emptyList())
            definingEntries[id] = entry
        }
        if (packages.isEmpty()) return null

        fun edge(name: String, range: String, kind: DependencyKind): LockfileEdge? {
            val exact = idsByDescriptor["$name@$range"]
                ?: idsByDescriptor["$name@npm:$range"].takeIf { berry && ':' !in range }
            if (exact != null) return LockfileEdge(name, setOf(exact), kind)
            val candidates = idsByName[name].orEmpty()
            val satisfying = candidates.filterTo(LinkedHashSet()) { id ->
                DependencyVersionMatcher.matches(range.removePrefix("npm:"), packages.getValue(id).version) == true
            }
            return satisfying.ifEmpty { candidates }.takeIf { it.isNotEmpty() }?.let { LockfileEdge(name, it, kind, inferred = true) }
        }

        definingEntries.forEach { (id, entry) ->
            val edges = entry.dependencies.mapNotNull { edge(it.name, it.range, it.kind) }
            packages[id] = packages.getValue(id).copy(dependencies = edges)
        }
        val declaredKinds = rootDependencies.associate { it.name to it.kind }
        val workspace = if (berry) workspaceEntry(entries, path.parent, projectRoot) else null
        val roots = workspace?.dependencies?.mapNotNull { dependency ->
            edge(dependency.name, dependency.range, declaredKinds[dependency.name] ?: dependency.kind)
        } ?: rootDependencies.mapNotNull { edge(it.name, it.version, it.kind) }
        return LockfileGraph(DependencyChainOrigin.YARN_LOCK, packages, roots)
    }

    private data class YarnDependency(val name: String, val range: String, val kind: DependencyKind)

    private data class YarnEntry(
        val descriptors: List<String>,
        val version: String,
        val resolution: String?,
        val dependencies: List<YarnDependency>,
    )

    private fun classicEntries(lines: List<String>): List<YarnEntry> {
        val entries = mutableListOf<YarnEntry>()
        var descriptors: List<String>? = null
        var version = "unknown"
        var dependencies = mutableListOf<YarnDependency>()
        // The open "dependencies:"-style block and its indent; MAX_VALUE when no block is open.
        var section: DependencyKind? = null
        var sectionIndent = Int.MAX_VALUE
        fun finishEntry() {
            descriptors?.let { entries += YarnEntry(it, version, null, dependencies) }
        }
        for (rawLine in lines) {
            if (rawLine.isBlank() || rawLine.trimStart().startsWith('#')) continue
            val indent = rawLine.indexOfFirst { !it.isWhitespace() }
            val line = rawLine.trim()
            val openSection = section
            when {
                indent == 0 -> {
                    finishEntry()
                    descriptors = splitDescriptors(line.removeSuffix(":"))
                    version = "unknown"
                    dependencies = mutableListOf()
                    section = null
                    sectionIndent = Int.MAX_VALUE
                }
                // Lines of a block other than the dependency sections are skipped.
                indent > sectionIndent -> if (openSection != null) {
                    classicPair(line)?.let { (name, range) -> dependencies += YarnDependency(name, range, openSection) }
                }
                line.endsWith(':') -> {
                    section = classicSections[line.removeSuffix(":")]
                    sectionIndent = indent
                }
                else -> {
                    section = null
                    sectionIndent = Int.MAX_VALUE
                    classicPair(line)?.takeIf { it.first == "version" }?.let { version = it.second }
                }
            }
        }
        finishEntry()
        return entries
    }

    private fun berryEntries(lines: List<String>): List<YarnEntry> =
        SimpleYamlMap.parse(lines).children.filterKeys { it != "__metadata" }.map { (key, value) ->
            val meta = value.map("dependenciesMeta")
            YarnEntry(
                descriptors = splitDescriptors(key),
                version = value.map("version")?.scalarValue() ?: "unknown",
                resolution = value.map("resolution")?.scalarValue(),
                dependencies = buildList {
                    value.map("dependencies")?.children?.forEach { (name, range) ->
                        val optional = meta?.map(name)?.map("optional")?.scalarValue() == "true"
                        add(YarnDependency(name, range.scalarValue().orEmpty(), if (optional) DependencyKind.OPTIONAL_DEPENDENCY else DependencyKind.DEPENDENCY))
                    }
                    value.map("optionalDependencies")?.children?.forEach { (name, range) ->
                        add(YarnDependency(name, range.scalarValue().orEmpty(), DependencyKind.OPTIONAL_DEPENDENCY))
                    }
                },
            )
        }

    /**
     * The project's entry is the one with a "name@workspace:<path>" descriptor, the path taken
     * from the lockfile folder ("." for the folder itself).
     */
    private fun workspaceEntry(entries: List<YarnEntry>, lockfileRoot: Path, projectRoot: Path): YarnEntry? {
        val normalizedLockfileRoot = lockfileRoot.toAbsolutePath().normalize()
        val normalizedProjectRoot = projectRoot.toAbsolutePath().normalize()
        if (!normalizedProjectRoot.startsWith(normalizedLockfileRoot)) return null
        val relative = normalizedLockfileRoot.relativize(normalizedProjectRoot).joinToString("/") { it.toString() }.ifEmpty { "." }
        return entries.firstOrNull { entry ->
            entry.descriptors.any { descriptor -> descriptorName(descriptor)?.let { descriptor.substring(it.length + 1) } == "workspace:$relative" }
        }
    }

    // "@scope/name@^1.0.0" gives "@scope/name".
    private fun descriptorName(descriptor: String): String? =
        descriptor.indexOf('@', 1).takeIf { it > 0 }?.let { descriptor.substring(0, it) }

    private fun splitDescriptors(key: String): List<String> =
        key.split(',').map { it.trim().trim('"') }.filter(String::isNotEmpty)

    // `"@babel/highlight" "^7.10.4"` gives ("@babel/highlight", "^7.10.4").
    private fun classicPair(line: String): Pair<String, String>? {
        val quoted = line.startsWith('"')
        val key = if (quoted) line.substring(1).substringBefore('"') else line.substringBefore(' ')
        val value = line.substring(minOf(line.length, key.length + if (quoted) 2 else 0)).trim().trim('"')
        return if (key.isEmpty() || value.isEmpty()) null else key to value
    }

    private companion object {
        val classicSections = mapOf(
            "dependencies" to DependencyKind.DEPENDENCY,
            "optionalDependencies" to DependencyKind.OPTIONAL_DEPENDENCY,
        )
    }
}
