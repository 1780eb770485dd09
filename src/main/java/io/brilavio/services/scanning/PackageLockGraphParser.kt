/*
 * Builds a LockfileGraph from package-lock.json. When a "packages" object exists, each package is
 * keyed by its install path, and every dependency it lists is resolved through an upward
 * node_modules search. Link entries are followed to their resolved targets, and root edges come
 * from the project's own entry. Otherwise the older nested "dependencies" tree is flattened into
 * the same path ids and resolved the same way. Null is returned only when neither shape is
 * present.
 */
package io.brilavio.services.scanning

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.brilavio.model.DependencyChainOrigin
import io.brilavio.model.DependencyKind
import java.nio.file.Path

/** Parses npm's flat, hoisted package map or the legacy nested dependency tree. */
class PackageLockGraphParser(private val mapper: ObjectMapper) : LockfileGraphParser {
    override val fileName = "package-lock.json"

    override fun parse(
        path: Path,
        rootDependencies: List<DeclaredDependency>,
        projectRoot: Path
    ): LockfileGraph? {
        val document = mapper.readTree(path.toFile())
        val packagesNode = document.path("packages")
        if (!packagesNode.isObject) return parseLegacy(document.path("dependencies"), rootDependencies)

        // Maps each link entry's path to its "resolved" target with a leading "./" removed, e.g.
        // "node_modules/app" resolved to "./packages/app" becomes "packages/app".
        val aliases = packagesNode.fields().asSequence()
            .filter { it.value.path("link").asBoolean(false) }
            .associate { it.key to it.value.path("resolved").asText().removePrefix("./") }
        // Inverts aliases so a link target lacking a "name" takes its name from the link path
        // pointing at it; if two links share a target, the later one wins.
        val linkedNames = aliases.entries.associate { it.value to it.key.packageNameFromPath() }
        val parsedPackages = packagesNode.fields().asSequence().mapNotNull { (id, node) ->
            if (id.isEmpty()) return@mapNotNull null
            val packageName = node.path("name").asText("").ifBlank {
                linkedNames[id] ?: id.packageNameFromPath()
            }
            if (packageName.isBlank()) return@mapNotNull null
            val dependencies = node.dependencyKinds()
            // Edges start empty because a child can only be checked against the full set of ids,
            // which exists once this pass finishes.
            id to (LockfilePackage(
                id = id,
                name = packageName,
                version = node.path("version").asText("unknown"),
                dependencies = emptyList()
            ) to dependencies)
        }.toMap()

        val packages = parsedPackages.mapValues { (id, value) ->
            val (pkg, dependencies) = value
            // Dependencies that resolve nowhere, or whose link target is not a parsed package, are
            // dropped instead of failing the parse.
            val edges = dependencies.mapNotNull { (dependencyName, dependencyKind) ->
                val child = resolvePackageLockDependency(id, dependencyName, parsedPackages.keys)
                    ?.let { followLink(aliases, it) } ?: return@mapNotNull null
                if (child !in parsedPackages) null
                else LockfileEdge(dependencyName, setOf(child), dependencyKind)
            }
            pkg.copy(dependencies = edges)
        }

        // The project root relative to the lockfile's folder gives its key in "packages": "" when
        // they coincide, "packages/web" for /repo/packages/web under /repo; backslashes become
        // slashes to match lockfile keys.
        val rootId = path.parent.toAbsolutePath().normalize()
            .relativize(projectRoot.toAbsolutePath().normalize()).toString().replace('\\', '/')
        val rootDependenciesFromLock = packagesNode.path(rootId).dependencyKinds()
        // If that entry lists no dependency sections, the caller's declared dependencies and kinds
        // are used instead.
        val rootDependencyKinds = rootDependenciesFromLock.ifEmpty {
            rootDependencies.associate { it.name to it.kind }
        }
        val roots = rootDependencyKinds.mapNotNull { (dependencyName, dependencyKind) ->
            val child = resolvePackageLockDependency(rootId, dependencyName, packages.keys)
                ?.let { followLink(aliases, it) } ?: return@mapNotNull null
            if (child !in packages) null else LockfileEdge(dependencyName, setOf(child), dependencyKind)
        }
        return LockfileGraph(DependencyChainOrigin.PACKAGE_LOCK, packages, roots)
    }

    private fun parseLegacy(
        dependencies: JsonNode,
        rootDependencies: List<DeclaredDependency>
    ): LockfileGraph? {
        if (!dependencies.isObject) return null
        val flattened = linkedMapOf<String, LegacyPackage>()
        // Recursion builds path ids from ancestry, so b nested under a becomes
        // "node_modules/a/node_modules/b".
        fun collect(node: JsonNode, ancestry: List<String>) {
            if (!node.isObject) return
            node.fields().forEach { (packageName, value) ->
                val id = "node_modules/" + (ancestry + packageName).joinToString("/node_modules/")
                val nested = value.path("dependencies")
                // Both "requires" and nested "dependencies" names count as dependencies, as a set,
                // so a name in both appears once.
                val requireNames = buildSet {
                    value.path("requires").takeIf(JsonNode::isObject)?.fieldNames()?.forEach(::add)
                    nested.takeIf(JsonNode::isObject)?.fieldNames()?.forEach(::add)
                }
                // linkedMapOf keeps discovery order; a repeated id overwrites the earlier record.
                flattened[id] = LegacyPackage(
                    id = id,
                    name = packageName,
                    version = value.path("version").asText("unknown"),
                    dependencyNames = requireNames
                )
                collect(nested, ancestry + packageName)
            }
        }
        collect(dependencies, emptyList())
        val packages = flattened.mapValues { (_, record) ->
            val edges = record.dependencyNames.mapNotNull { dependencyName ->
                resolvePackageLockDependency(record.id, dependencyName, flattened.keys)
                    ?.let { LockfileEdge(dependencyName, setOf(it)) }
            }
            LockfilePackage(record.id, record.name, record.version, edges)
        }
        val declaredNames = rootDependencies.map { it.name }
        // Roots resolve from "", so only top-level "node_modules/<name>" matches; the kind comes
        // from the first declared entry with that name, defaulting to DEPENDENCY.
        val roots = declaredNames.mapNotNull { dependencyName ->
            resolvePackageLockDependency("", dependencyName, packages.keys)?.let {
                LockfileEdge(
                    dependencyName,
                    setOf(it),
                    rootDependencies.firstOrNull { root -> root.name == dependencyName }?.kind
                        ?: DependencyKind.DEPENDENCY
                )
            }
        }
        return LockfileGraph(DependencyChainOrigin.PACKAGE_LOCK, packages, roots)
    }

    /**
     * A name present in several sections keeps the kind of the last section in
     * DependencyKind.sections order.
     */
    private fun JsonNode.dependencyKinds(): Map<String, DependencyKind> = buildMap {
        DependencyKind.sections.forEach { (section, kind) ->
            path(section).takeIf(JsonNode::isObject)?.fieldNames()?.forEach { name ->
                put(name, kind)
            }
        }
    }

    private fun String.packageNameFromPath(): String = substringAfterLast("node_modules/")

    /**
     * Mimics Node's lookup: from "node_modules/a/node_modules/b" for "c" it tries
     * ".../b/node_modules/c", then "node_modules/a/node_modules/c", then "node_modules/c",
     * returning null after the top level fails.
     */
    private fun resolvePackageLockDependency(
        fromId: String,
        name: String,
        allIds: Collection<String>
    ): String? {
        var base = fromId
        while (true) {
            val candidate = if (base.isEmpty()) "node_modules/$name" else "$base/node_modules/$name"
            if (candidate in allIds) return candidate
            val separatorIndex = base.lastIndexOf("/node_modules/")
            if (separatorIndex < 0) {
                if (base.isEmpty()) return null
                base = ""
            } else {
                base = base.substring(0, separatorIndex)
            }
        }
    }

    /**
     * Follows chained links to the final target; seen stops a cycle, returning the id reached when
     * a repeat is found.
     */
    private fun followLink(links: Map<String, String>, id: String): String {
        var current = id
        val seen = mutableSetOf<String>()
        while (current in links && seen.add(current)) current = links.getValue(current)
        return current
    }

    /**
     * Holds a legacy entry's names until all ids exist and its edges can be resolved.
     */
    private data class LegacyPackage(
        val id: String,
        val name: String,
        val version: String,
        val dependencyNames: Set<String>
    )
}
