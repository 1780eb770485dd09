/*
 * Turns the current project's package.json into a list of dependency matches: one per declared
 * name and version, plus one per remaining lockfile package, in that order. Declarations come from
 * the manifest sections and feed both the lockfile graph build and the search for local checkouts.
 * Those checkouts are kept only when their package name is a registry name in use, or when a
 * declaration points at their path. Manifest sections are then pushed through the graph to record
 * which sections reach each transitive package. A cancelled coroutine stops the scan at the next
 * candidate directory.
 */
package io.brilavio.services.scanning

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.brilavio.model.ConsumerDependencyInfo
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.DependencyImpact
import io.brilavio.model.DependencyKind
import io.brilavio.model.DependencyMatch
import io.brilavio.model.GitState
import io.brilavio.model.LocalDependencyProject
import io.brilavio.model.MatchType
import io.brilavio.model.RegistryLoadState
import io.brilavio.model.VersionDelta
import io.brilavio.services.GitWorkspaceService
import io.brilavio.services.actions.PublicationVersionTemplate
import kotlinx.coroutines.ensureActive
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.coroutines.coroutineContext

class ConsumerDependencyScanner(private val mapper: ObjectMapper = jacksonObjectMapper()) {
    /**
     * Built from the same mapper, so lockfile JSON and manifest JSON are parsed the same way.
     */
    private val lockfiles = LockfileDependencyAnalyzer(mapper)
    suspend fun scan(
        current: CurrentProjectInfo,
        candidates: List<Path>,
        includeUntracked: Boolean,
        scanLocalProjects: Boolean = true,
        graphLimits: GraphLimits = GraphLimits()
    ): List<DependencyMatch> {
        val rootManifest = mapper.readTree(Files.readString(current.root.resolve("package.json")))
        // Only keys listed in sections with string values count; each entry keeps its section
        // name, kind and declaration, and other sections or values are dropped.
        val declarations = rootManifest.fields().asSequence().filter { it.key in sections }.flatMap { entry ->
            val kind = sections.getValue(entry.key)
            entry.value.fields().asSequence().filter { it.value.isTextual }.map { Triple(entry.key, kind, DeclaredDependency(it.key, it.value.asText(), kind)) }
        }.toList()
        val resolutionReader = ConsumerResolutionsReader(mapper)
        val resolutions = resolutionReader.read(current.root, rootManifest)
        val snapshot = lockfiles.consumerGraph(current.root, declarations.map { it.third }, current.packageManager?.name ?: current.detectedPackageManagerName)
        val graph = snapshot?.let {
            ConsumerLockfileGraphBuilder.build(it, current, declarations.map { value -> value.third }, graphLimits)
        }
        // Graph node names count as registry names too, so a local checkout of a transitive
        // package is also picked up.
        val registryNames = declarations.map { registryName(it.third.name, it.third.version) ?: it.third.name }.toSet() + graph?.nodes?.values?.map { it.name }.orEmpty()
        val explicitLocals = declarations.mapNotNull { localReferencePath(current.root, it.third.version) }.toSet()
        val gitStates = mutableMapOf<Path, GitState>()
        val localsByName = mutableMapOf<String, MutableList<LocalDependencyProject>>()
        val projectCandidates = if (scanLocalProjects) candidates + explicitLocals else emptyList()
        // Paths are normalised before distinct(), so two spellings of one directory are scanned
        // once.
        projectCandidates.map { it.toAbsolutePath().normalize() }.distinct().forEach { candidate ->
            coroutineContext.ensureActive()
            // A directory whose package.json is missing or not valid JSON is skipped, not treated
            // as an error.
            val packageJson = runCatching { mapper.readTree(Files.readString(candidate.resolve("package.json"))) }.getOrNull() ?: return@forEach
            val projectName = packageJson.path("name").asText()
            // A directory named explicitly by a file:, link: or portal: reference is kept even
            // when its package name matches nothing.
            if (projectName !in registryNames && candidate !in explicitLocals) return@forEach
            // Git state is read once per worktree root.
            val gitRoot = GitWorkspaceService.findWorktreeRoot(candidate) ?: candidate
            // The map is keyed by worktree root, so checkouts in one worktree share the same
            // branch and dirty state.
            val state = gitStates.getOrPut(gitRoot) { GitWorkspaceService.readState(gitRoot, includeUntracked) }
            localsByName.getOrPut(projectName) { mutableListOf() }.add(LocalDependencyProject(candidate, packageJson.path("version").asText(), state.branch, state.isDirty))
        }
        // Grouping by name and version merges one dependency declared in several sections into a
        // single match that carries all those sections.
        val directDependencies = declarations.groupBy { it.third.name to it.third.version }.map { (key, occurrences) ->
            val (dependencyName, version) = key
            val displayName = registryName(dependencyName, version)
            val explicitLocal = localReferencePath(current.root, version)
            // A path reference only matches the project at exactly that path; any other reference
            // matches by registry name, or by the declared name when there is none.
            val allLocalProjects = if (explicitLocal != null) localsByName.values.flatten().filter { it.path == explicitLocal } else localsByName[displayName ?: dependencyName].orEmpty()
            // Root edges are narrowed to the declared kinds; if none match, a lone edge for that
            // name is still used, but several non-matching edges give nothing.
            val graphRoots = snapshot?.graph?.rootDependencies.orEmpty().filter { it.dependencyName == dependencyName }.let { edges ->
                edges.filter { it.kind in occurrences.map { occurrence -> occurrence.third.kind }.toSet() }.ifEmpty { edges.singleOrNull()?.let(::listOf).orEmpty() }
            }
            val rootNodeIds = graphRoots.flatMap { it.targetIds }.toSet()
            // Inferred edges and versions that fail the publication template add no root versions.
            val rootVersions = graphRoots.filterNot { it.inferred }.flatMap { edge ->
                edge.targetIds.mapNotNull { id -> snapshot?.graph?.packages?.get(id)?.version?.takeIf { candidateVersion -> PublicationVersionTemplate.isValid(candidateVersion) } }
            }.toSet()
            // Extra nodes are attached only when exactly one root version is known, which avoids
            // linking the wrong copy when several versions are installed.
            val matchingNodes = graph?.nodes?.values?.filter { node -> rootVersions.size == 1 && node.version in rootVersions && (node.name == dependencyName || node.name == displayName) }.orEmpty()
            val nodeIds = rootNodeIds + matchingNodes.map { it.id }
            val identity = Base64.getUrlEncoder().withoutPadding().encodeToString("$dependencyName\u0000${occurrences.joinToString { it.first }}".toByteArray())
            val checkoutPath = current.root.resolve(".dependency-radar/consumer/$identity")
            // Node ids missing from the built graph are filtered out, and a match with no registry
            // name starts as LOCAL_REFERENCE instead of LOADING.
            DependencyMatch(dependencyName, checkoutPath, version, "", allLocalProjects.map { it.branch }.distinct().joinToString().ifEmpty { "—" }, allLocalProjects.any { it.dirty }, false, null, MatchType.DIRECT, VersionDelta.UNKNOWN, DependencyImpact(), null, ConsumerDependencyInfo(current.root, occurrences.mapTo(linkedSetOf()) { it.first }, version, displayName, rootVersions, allLocalProjects, if (displayName == null) RegistryLoadState.LOCAL_REFERENCE else RegistryLoadState.LOADING, localProjectsScanned = scanLocalProjects, resolutions = resolutions.filter { resolutionReader.matches(it, dependencyName, version) }, resolutionManifest = resolutionReader.sourceManifest ?: current.root.resolve("package.json"), lockfileNodeIds = nodeIds.filterTo(linkedSetOf()) { it in (graph?.nodes?.keys.orEmpty()) }, graph = graph, relationInferred = rootNodeIds.any { graph?.nodes?.get(it)?.inferred == true }))
        }
        // Propagate each root's manifest sections down the lockfile graph.
        val rootTargetOrigins = mutableMapOf<String, MutableSet<String>>()
        // Holds (node id, section) pairs; an enqueue happens only when the pair is new in
        // rootTargetOrigins, so cycles in the graph still end.
        val pending = ArrayDeque<Pair<String, String>>()
        directDependencies.forEach { dependency ->
            val info = dependency.consumerDependency!!
            // Only lockfile nodes that are graph roots seed the walk.
            info.lockfileNodeIds.filter { it in graph?.rootIds.orEmpty() }.forEach { id ->
                info.sections.forEach { section -> if (rootTargetOrigins.getOrPut(id) { linkedSetOf() }.add(section)) pending.addLast(id to section) }
            }
        }
        val transitiveOrigins = mutableMapOf<String, MutableSet<String>>()
        // Breadth-first walk; each pair is expanded once, so the work is bounded by nodes times
        // sections.
        while (pending.isNotEmpty()) {
            val (id, section) = pending.removeFirst()
            graph?.nodes?.get(id)?.dependencies.orEmpty().forEach {
                // Only nodes reached through an edge are recorded here, so a root gets a section
                // only if another seeded node depends on it.
                transitiveOrigins.getOrPut(it) { linkedSetOf() }.add(section)
                if (rootTargetOrigins.getOrPut(it) { linkedSetOf() }.add(section)) pending.addLast(it to section)
            }
        }
        val enrichedDirect = directDependencies.map { dependency ->
            val info = dependency.consumerDependency!!
            // A direct dependency's origin sections are the sections that reach any of its nodes
            // through the graph.
            info.lockfileNodeIds.flatMapTo(linkedSetOf()) { id -> transitiveOrigins[id].orEmpty() }.let { origins -> dependency.copy(consumerDependency = info.copy(originSections = origins)) }
        }
        val directNodeIds = directDependencies.flatMapTo(hashSetOf()) { it.consumerDependency!!.lockfileNodeIds }
        // Nodes already claimed by a direct match are left out; the rest are grouped by name and
        // version, so duplicate copies become one transitive match.
        val transitiveDependencies = graph?.nodes?.values.orEmpty().filter { it.id !in directNodeIds }.groupBy { it.name to it.version }.map { (key, nodes) ->
            val (name, version) = key
            // A group counts as inferred only if every node in it is inferred; an inferred group
            // gets no root versions.
            val inferred = nodes.all { it.inferred }
            val allLocalProjects = localsByName[name].orEmpty()
            val linkedRegistryName = registryName(name, version)
            // Transitive folders use name and version rather than sections, under a separate
            // subfolder so they never collide with direct ones.
            val identity = Base64.getUrlEncoder().withoutPadding().encodeToString("$name\u0000$version".toByteArray())
            val checkoutPath = current.root.resolve(".dependency-radar/consumer/transitive/$identity")
            DependencyMatch(name, checkoutPath, version, "", allLocalProjects.map { it.branch }.distinct().joinToString().ifEmpty { "—" }, allLocalProjects.any { it.dirty }, false, null, MatchType.TRANSITIVE, VersionDelta.UNKNOWN, DependencyImpact(), null, ConsumerDependencyInfo(
                current.root,
                emptySet(),
                version,
                linkedRegistryName,
                if (inferred || !PublicationVersionTemplate.isValid(version)) emptySet() else setOf(version),
                allLocalProjects,
                if (linkedRegistryName == null) RegistryLoadState.LOCAL_REFERENCE else RegistryLoadState.LOADING,
                localProjectsScanned = scanLocalProjects,
                resolutions = resolutions.filter { resolutionReader.matches(it, name, version) },
                lockfileNodeIds = nodes.mapTo(linkedSetOf()) { it.id },
                graph = graph,
                relationInferred = inferred,
                direct = false,
                originSections = nodes.flatMapTo(linkedSetOf()) { transitiveOrigins[it.id].orEmpty() },
                resolutionManifest = resolutionReader.sourceManifest ?: current.root.resolve("package.json")
            ))
        }
        // Direct matches always come before transitive ones.
        return enrichedDirect + transitiveDependencies
    }

    companion object {
        val sections: Map<String, DependencyKind> = DependencyKind.sections

        fun localReferencePath(root: Path, reference: String): Path? {
            // Only these three prefixes mark a path; "file:../lib" under root /w/app resolves to
            // /w/lib, and a path that cannot be resolved yields null.
            val prefix = listOf("file:", "link:", "portal:").firstOrNull(reference::startsWith) ?: return null
            return runCatching { root.resolve(reference.removePrefix(prefix)).toAbsolutePath().normalize() }.getOrNull()
        }

        fun registryName(name: String, reference: String): String? {
            // Any protocol other than npm: means the reference is not a registry name.
            if (reference.contains(':') && !reference.startsWith("npm:")) return null
            if (reference.startsWith("file:") || reference.startsWith("link:") || reference.startsWith("workspace:") || reference.startsWith("portal:") || reference.startsWith("patch:") || reference.startsWith("git:") || reference.startsWith("git+") || reference.startsWith("http:") || reference.startsWith("https:") || reference.startsWith("github:") || reference.startsWith("gitlab:") || reference.startsWith("bitbucket:") || reference.contains('/') && !reference.startsWith("npm:")) return null
            // An npm: alias takes the package before its last '@', so "npm:@scope/pkg@^1.2.0"
            // gives "@scope/pkg", and "npm:@scope/pkg" without a version is the package itself;
            // any other reference keeps the declared name.
            val resolved = if (reference.startsWith("npm:")) reference.removePrefix("npm:").let { spec -> spec.lastIndexOf('@').takeIf { it > 0 }?.let(spec::take) ?: spec } else name
            // The result must match a plain or scoped package-name pattern, or null is returned.
            return resolved.takeIf { it.matches(Regex("^(?:@[A-Za-z0-9][A-Za-z0-9_.-]*/)?[A-Za-z0-9][A-Za-z0-9_.-]*$")) }
        }
    }
}
