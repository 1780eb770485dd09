/*
 * Reads a pnpm lockfile through SimpleYamlMap and turns it into a LockfileGraph keyed by raw
 * snapshot id. Snapshots are walked twice: the first pass registers every id that splits into a
 * name and version, and the second resolves each package's dependency references against that
 * complete map, so entries can appear in any order. Root edges come from the importer entry
 * matching the project directory, falling back to the declared dependencies. A lockfile with no
 * snapshots or packages section, or with importers but none for this project, yields null.
 */
package io.brilavio.services.scanning

import io.brilavio.model.DependencyChainOrigin
import io.brilavio.model.DependencyKind
import java.nio.file.Files
import java.nio.file.Path

internal class PnpmLockGraphParser : LockfileGraphParser {
    override val fileName = "pnpm-lock.yaml"

    override fun parse(path: Path, rootDependencies: List<DeclaredDependency>, projectRoot: Path): LockfileGraph? {
        val lines = Files.readAllLines(path)
        val yaml = SimpleYamlMap.parse(lines)
        // Newer lockfiles keep resolved entries under snapshots, so that section wins over
        // packages.
        val snapshots = yaml.map("snapshots") ?: yaml.map("packages") ?: return null
        val packages = LinkedHashMap<String, LockfilePackage>()
        val idsByName = LinkedHashMap<String, LinkedHashSet<String>>()
        snapshots.children.forEach { (rawId, value) ->
            val coordinate = pnpmCoordinate(rawId) ?: return@forEach
            idsByName.getOrPut(coordinate.first) { LinkedHashSet() }.add(rawId)
            packages[rawId] = LockfilePackage(rawId, coordinate.first, coordinate.second, emptyList())
        }
        snapshots.children.forEach { (rawId, value) ->
            val dependencies = value.map("dependencies")
            val optionalDependencies = value.map("optionalDependencies")
            val edges = buildList {
                dependencies?.children?.forEach { (name, reference) ->
                    resolvePnpmReference(name, reference.scalarValue(), packages, idsByName)?.let { add(LockfileEdge(name, it)) }
                }
                optionalDependencies?.children?.forEach { (name, reference) ->
                    resolvePnpmReference(name, reference.scalarValue(), packages, idsByName)?.let {
                        add(LockfileEdge(name, it, DependencyKind.OPTIONAL_DEPENDENCY))
                    }
                }
            }
            // Ids rejected by pnpmCoordinate in the first pass have no entry, so their edges are
            // dropped here.
            packages[rawId]?.let { packages[rawId] = it.copy(dependencies = edges) }
        }
        val importer = yaml.map("importers")?.map(importerKey(path.parent, projectRoot))
        // When importers exist but none matches, including the empty key for a project outside the
        // lockfile directory, the graph cannot be rooted.
        if (yaml.map("importers") != null && importer == null) return null
        val roots = buildList {
            listOf(
                "dependencies" to DependencyKind.DEPENDENCY,
                "devDependencies" to DependencyKind.DEV_DEPENDENCY,
                "optionalDependencies" to DependencyKind.OPTIONAL_DEPENDENCY,
            ).forEach { (section, kind) ->
                importer?.map(section)?.children?.forEach { (name, value) ->
                    val version = value.map("version")?.scalarValue() ?: value.scalarValue()
                    resolvePnpmReference(name, version, packages, idsByName)?.let { add(LockfileEdge(name, it, kind)) }
                }
            }
        }.ifEmpty {
            rootDependencies.mapNotNull { dependency ->
                resolvePnpmReference(dependency.name, dependency.version, packages, idsByName)?.let {
                    LockfileEdge(dependency.name, it, dependency.kind)
                }
            }
        }
        return LockfileGraph(DependencyChainOrigin.PNPM_LOCK, packages, roots)
    }

    /**
     * Lockfile at /repo and project at /repo/packages/app gives "packages/app"; joining with "/"
     * keeps the key independent of the platform separator.
     */
    private fun importerKey(lockfileRoot: Path, projectRoot: Path): String {
        val normalizedLockfileRoot = lockfileRoot.toAbsolutePath().normalize()
        val normalizedProjectRoot = projectRoot.toAbsolutePath().normalize()
        return when {
            normalizedProjectRoot == normalizedLockfileRoot -> "."
            normalizedProjectRoot.startsWith(normalizedLockfileRoot) ->
                normalizedLockfileRoot.relativize(normalizedProjectRoot).joinToString("/") { it.toString() }
            else -> ""
        }
    }

    private fun resolvePnpmReference(
        name: String,
        reference: String?,
        packages: Map<String, LockfilePackage>,
        idsByName: Map<String, Set<String>>,
    ): Set<String>? {
        val clean = reference.orEmpty().substringBefore('(').removePrefix("npm:")
        val exact = packages.keys.filterTo(LinkedHashSet()) { id ->
            val coordinate = pnpmCoordinate(id) ?: return@filterTo false
            // A blank reference matches every version of the name.
            coordinate.first == name && (clean.isBlank() || coordinate.second == clean || id.endsWith("@$clean"))
        }
        return when {
            exact.isNotEmpty() -> exact
            else -> idsByName[name].orEmpty().takeIf { it.isNotEmpty() }
        }
    }

    private fun pnpmCoordinate(rawId: String): Pair<String, String>? {
        val id = rawId.trim('"', '\'', '/').substringBefore('(')
        val separator = id.lastIndexOf('@')
        return if (separator <= 0 || separator == id.lastIndex) null else id.substring(0, separator) to id.substring(separator + 1)
    }
}
