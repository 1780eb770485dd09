/*
 * Builds the HTML details page for one dependency match. It also returns a map that turns each
 * `radar:` link key back into a package node or a local project directory. `build` writes the page
 * from top to bottom: header, version table, analysis text, then the graph sections (consumers,
 * dependencies, paths), resolutions and local projects. Every link goes through `link`, which adds
 * an entry to one shared `targets` map, so keys follow the order links appear in the page. All
 * interpolated values are XML-escaped before they reach the markup.
 */
package io.brilavio.ui.paths

import com.intellij.openapi.util.text.StringUtil
import io.brilavio.model.ConsumerDependencyGraph
import io.brilavio.model.ConsumerDependencyInfo
import io.brilavio.model.DependencyMatch
import io.brilavio.model.RegistryLoadState
import io.brilavio.ui.table.ConsumerVersionPresentation
import java.nio.file.Path

object ConsumerDetailsPresentation {
    /**
     * Where a rendered link leads: a lockfile node id or a local project path.
     */
    sealed interface Target {
        data class Package(val id: String) : Target
        data class LocalProject(val path: Path) : Target
    }

    /**
     * `targets` maps each `targetN` key used in an href to its destination; the `LinkedHashMap`
     * built below keeps page order.
     */
    data class Document(val html: String, val targets: Map<String, Target>)

    fun build(item: DependencyMatch): Document {
        /**
         * Precondition: the match must carry consumer dependency info; otherwise `requireNotNull`
         * throws `IllegalArgumentException`.
         */
        val info = requireNotNull(item.consumerDependency)
        val targets = LinkedHashMap<String, Target>()
        val graph = info.graph
        val html = buildString {
            append("<h2>").append(text(item.projectName)).append("</h2><p class='muted'>")
            append(if (info.direct) "Direct dependency" else "Transitive dependency")
            // A transitive dependency lists the sections it was reached through rather than its
            // own.
            val sections = if (info.direct) info.sections else info.originSections
            if (sections.isNotEmpty()) append(" · ").append(text(sections.joinToString()))
            append("</p><table class='metadata'>")
            // Only direct dependencies have a declared reference; `versionRow` shows a blank one
            // as Unknown with neutral status.
            if (info.direct) append(versionRow("Declared", info.reference, ConsumerVersionPresentation.display(info).status))
            append("<tr><td class='label'>Locked</td><td>")
            // When relationships are inferred, every locked version gets UNKNOWN status, so no
            // comparison styling is applied. With no resolved versions the joined string is empty
            // and the next line substitutes Unknown.
            val locked = info.resolvedVersions.joinToString(", ") { version(it, if (info.relationInferred) ConsumerVersionPresentation.Status.UNKNOWN else ConsumerVersionPresentation.status(it, info)) }
            append(locked.ifBlank { version("Unknown") })
            append("</td></tr>")
            // The state-based fallback text is used only when `latestVersion` is null; a blank
            // non-null value passes through and `versionRow` turns it into Unknown.
            val registry = info.latestVersion ?: when (info.registryState) {
                RegistryLoadState.NOT_CHECKED -> "Not checked — select the package or refresh registry info"
                RegistryLoadState.LOADING -> "Checking…"
                RegistryLoadState.LOCAL_REFERENCE -> "Local reference"
                else -> "Unknown"
            }
            // The registry value is styled as current only when the registry is READY and a real
            // latest version exists.
            val status = if (info.registryState == RegistryLoadState.READY && !info.latestVersion.isNullOrBlank()) {
                ConsumerVersionPresentation.Status.CURRENT
            } else {
                ConsumerVersionPresentation.Status.UNKNOWN
            }
            append(versionRow("Registry latest", registry, status))
            append("</table><h3>Analysis</h3><p>")
            append(
                when (ConsumerVersionPresentation.display(info).status) {
                    ConsumerVersionPresentation.Status.CURRENT -> "The locked version matches the registry's latest release."
                    ConsumerVersionPresentation.Status.UPDATE -> "A newer release is available in the registry."
                    ConsumerVersionPresentation.Status.AHEAD -> "The locked version is ahead of the registry's latest release."
                    ConsumerVersionPresentation.Status.UNKNOWN -> "A version comparison is not available yet."
                },
            )
            append("</p>")
            if (info.relationInferred) append("<p class='muted'>Some lockfile relationships are inferred.</p>")
            if (!info.localProjectsScanned) append("<p class='muted'>Local project discovery is awaiting scan approval.</p>")
            // The diagnostic is cut to 4,000 characters before escaping, so a long registry
            // message cannot flood the page.
            if (info.registryDiagnostic.isNotBlank()) append("<p>").append(text(info.registryDiagnostic.take(4_000))).append("</p>")

            if (graph == null) {
                append("<p class='muted'>Dependency graph is unavailable. Install dependencies to generate a supported lockfile.</p>")
            } else {
                // Parents of all matching nodes go into one `LinkedHashSet`, so a parent shared by
                // two nodes counts once and keeps first-seen order. Ids not present in the graph
                // add nothing.
                val parents = info.lockfileNodeIds.flatMapTo(LinkedHashSet()) { graph.nodes[it]?.parents.orEmpty() }
                // The current project counts as a consumer when it depends on the package directly or through a root node.
                val consumers = parents.size + if (info.direct || info.lockfileNodeIds.any(graph.rootIds::contains)) 1 else 0
                append("<h3>Used by (").append(consumers).append(")</h3>")
                // Same condition as the count above, so the heading number always matches the
                // entries listed.
                if (info.direct || info.lockfileNodeIds.any(graph.rootIds::contains)) {
                    append("<p>").append(text(graph.projectName)).append(' ').append(version(graph.projectVersion))
                        .append(" <span class='muted'>(current project)</span></p>")
                }
                related(graph, info, targets, parents)

                // Dependencies are gathered the same way: deduplicated across all nodes, in
                // first-seen order.
                val dependencies = info.lockfileNodeIds.flatMapTo(LinkedHashSet()) { graph.nodes[it]?.dependencies.orEmpty() }
                append("<h3>Depends on (").append(dependencies.size).append(")</h3>")
                if (dependencies.isEmpty()) append("<p class='muted'>No dependencies recorded in the lockfile.</p>")
                else related(graph, info, targets, dependencies)

                val paths = ConsumerDependencyRoutes.find(graph, info.lockfileNodeIds)
                append("<h3>Dependency paths</h3>")
                // At most 20 paths are rendered; with 23 found, 20 lines appear followed by "3
                // more paths omitted."
                paths.paths.take(20).forEach { path ->
                    append("<p>").append(text(graph.projectName)).append(" → ")
                        .append(path.joinToString(" → ") { packageLink(graph, info, targets, it) }).append("</p>")
                }
                if (paths.paths.isEmpty()) append("<p class='muted'>No confirmed lockfile path is available.</p>")
                if (paths.paths.size > 20) append("<p class='muted'>").append(paths.paths.size - 20).append(" more paths omitted.</p>")
                if (paths.cycle) append("<p class='muted'>A dependency cycle was detected.</p>")
                // The warning appears if either the route search or graph construction hit a
                // limit.
                if (paths.limited || graph.truncationReasons.isNotEmpty()) append("<p class='muted'>Graph limits were reached; the analysis may be incomplete.</p>")
                append("<p class='muted'>Source: ").append(text(graph.lockfile.toString())).append("</p>")
            }

            if (info.resolutions.isNotEmpty()) {
                append("<h3>Resolutions (").append(info.resolutions.size).append(")</h3><table>")
                info.resolutions.forEach { resolution ->
                    append("<tr><td><code>").append(text(resolution.selector)).append("</code></td><td>")
                        .append(version(resolution.reference)).append("</td></tr>")
                    // A second full-width row under each resolution shows its manifest file and
                    // whether it is path-specific.
                    append("<tr><td colspan='2' class='muted'>").append(text(resolution.manifestPath.toString()))
                        .append(if (resolution.pathSpecific) " · applies to specific dependency paths" else "").append("</td></tr>")
                }
                append("</table>")
            }

            if (info.localProjects.isNotEmpty()) {
                append("<h3>Local projects (").append(info.localProjects.size).append(")</h3>")
                // Each local project links by its path and colours its version against the same
                // info used for locked versions.
                info.localProjects.forEach { local ->
                    append("<p>").append(link(targets, local.path.toString(), Target.LocalProject(local.path)))
                        .append("<br>").append(version(local.version, ConsumerVersionPresentation.status(local.version, info)))
                        .append(" · ").append(text(local.branch))
                        .append(if (local.dirty) " · uncommitted changes" else "").append("</p>")
                }
            }
        }
        return Document(html, targets)
    }

    /**
     * Renders up to 200 ids as list items; 250 ids give 200 items plus "50 more packages." Every
     * item registers a target, so only the shown ones enter the map. An empty set writes nothing,
     * not even an empty list.
     */
    private fun StringBuilder.related(graph: ConsumerDependencyGraph, info: ConsumerDependencyInfo, targets: MutableMap<String, Target>, ids: Set<String>) {
        if (ids.isEmpty()) return
        append("<ul>")
        ids.take(200).forEach { append("<li>").append(packageLink(graph, info, targets, it)).append("</li>") }
        append("</ul>")
        if (ids.size > 200) append("<p class='muted'>").append(ids.size - 200).append(" more packages. Use Consumer search to inspect them.</p>")
    }

    /**
     * An id missing from the graph, or a null graph, yields escaped plain text with no link or
     * target. Version status is compared only for non-inferred nodes whose name equals the
     * registry name, because `info` holds versions for that package alone.
     */
    private fun packageLink(graph: ConsumerDependencyGraph?, info: ConsumerDependencyInfo, targets: MutableMap<String, Target>, id: String): String {
        val node = graph?.nodes?.get(id) ?: return text(id)
        val status = if (node.inferred || node.name != info.registryName) {
            ConsumerVersionPresentation.Status.UNKNOWN
        } else {
            ConsumerVersionPresentation.status(node.version, info)
        }
        return link(targets, node.name, Target.Package(id)) +
            ' ' + version(node.version, status) +
            if (node.inferred) " <span class='muted'>(inferred)</span>" else ""
    }

    // Registers the target under a generated key referenced by the link's href.
    private fun link(targets: MutableMap<String, Target>, label: String, target: Target): String {
        // Keys come from the map's current size. Entries are only ever added here, so each key is
        // new: the first link gets `target0`, the next `target1`.
        val key = "target${targets.size}"
        targets[key] = target
        return "<a href='radar:$key'>${text(label)}</a>"
    }

    /**
     * The status name becomes a CSS class suffix; UPDATE renders as `version-update`, and the
     * default gives `version-unknown`.
     */
    private fun version(
        value: String,
        status: ConsumerVersionPresentation.Status = ConsumerVersionPresentation.Status.UNKNOWN,
    ): String =
        "<code class='version-${status.name.lowercase()}'>${text(value)}</code>"

    private fun versionRow(
        label: String,
        value: String,
        status: ConsumerVersionPresentation.Status,
    ): String {
        // A blank value is shown as Unknown and forced to UNKNOWN status, whatever status the
        // caller passed.
        val displayedValue = value.ifBlank { "Unknown" }
        val displayedStatus = if (value.isBlank()) ConsumerVersionPresentation.Status.UNKNOWN else status
        return "<tr><td class='label'>${text(label)}</td><td>${version(displayedValue, displayedStatus)}</td></tr>"
    }

    /**
     * Every user- or file-derived string goes through here before it is placed in the HTML.
     */
    private fun text(value: String): String = StringUtil.escapeXmlEntities(value)
}
