/*
 * Builds the icons, tooltip text and summary strings used to present consumer-dependency rows.
 * consumerRelations walks the dependency graph from a row's lockfile nodes to find which nodes use
 * it and which it depends on. consumerSectionIcon draws several marker icons side by side in a
 * single icon. consumerSummary turns a whole result list into one status line.
 */
package io.brilavio.ui.table

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import io.brilavio.BrilaVioBundle
import io.brilavio.model.ConsumerDependencyGraph
import io.brilavio.model.ConsumerDependencyInfo
import io.brilavio.model.ConsumerResolution
import io.brilavio.model.DependencyMatch
import io.brilavio.model.MatchType
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

internal fun consumerResolutionIcon(): Icon =
    DependencySourceIcon("R", JBColor(0xA95616, 0xE8A66A))

/**
 * An empty list gives an empty string. Otherwise the output is a header line followed by one line
 * per resolution, "selector → reference (manifestPath)", with a marker appended when the
 * resolution is path-specific.
 */
internal fun consumerResolutionDetails(resolutions: List<ConsumerResolution>): String =
    if (resolutions.isEmpty()) {
        ""
    } else {
        "${BrilaVioBundle.message("consumer.resolution.tooltip")}\n" +
            resolutions.joinToString("\n") {
                "${it.selector} → ${it.reference} (${it.manifestPath})" +
                    if (it.pathSpecific) " · ${BrilaVioBundle.message("consumer.resolution.path.specific")}" else ""
            }
    }

// Returns (used-by labels, depends-on labels) for the lockfile nodes of the dependency
internal fun consumerRelations(info: ConsumerDependencyInfo): Pair<List<String>, List<String>> {
    // With no graph, both lists are empty.
    val graph: ConsumerDependencyGraph = info.graph ?: return emptyList<String>() to emptyList()
    // Ids missing from the graph are dropped, and nodes sharing the same name@version appear only
    // once.
    fun labels(ids: Set<String>) = ids.mapNotNull { graph.nodes[it] }
        .map { "${it.name}@${it.version}" }
        .distinct()

    // Parents and children are collected across all lockfile nodes of the dependency and merged
    // into sets, so a node reached twice is listed once.
    val parentIds = info.lockfileNodeIds.flatMap { graph.nodes[it]?.parents.orEmpty() }.toSet()
    val childIds = info.lockfileNodeIds.flatMap { graph.nodes[it]?.dependencies.orEmpty() }.toSet()
    // A direct dependency is always used by the project. Otherwise the project is listed only if
    // one of its nodes is a graph root. For example, direct=false, node n1 in rootIds, and a
    // parent named a at version 1 give [projectName, "a@1"].
    val usedBy = (if (info.direct) {
        listOf(graph.projectName)
    } else {
        if (info.lockfileNodeIds.any { it in graph.rootIds }) listOf(graph.projectName) else emptyList()
    }) + labels(parentIds)
    return usedBy to labels(childIds)
}

internal fun consumerSectionIcon(
    sections: Set<String>,
    hasResolutions: Boolean = false,
    transitive: Boolean = false
): Icon {
    // The transitive flag replaces every section marker with the single transitive icon; the
    // resolution marker can still follow it.
    val sectionIcons = if (transitive) {
        listOf(dependencySourceIcon(MatchType.TRANSITIVE))
    } else {
        // Filtering the enum entries keeps a fixed D, Dev, P, O order whatever the set's order,
        // and section names not in the enum are ignored.
        ConsumerDependencySection.entries.filter { it.section in sections }.map { it.icon() }
    }
    val icons = sectionIcons + if (hasResolutions) listOf(consumerResolutionIcon()) else emptyList()
    return object : Icon {
        // The width is the sum of the icon widths plus one scaled 3px gap between each pair; two
        // 16px icons at scale 1 give 35, and no icons give 0.
        override fun getIconWidth(): Int = icons.sumOf { it.iconWidth } + (icons.size - 1).coerceAtLeast(0) * JBUI.scale(3)

        override fun getIconHeight(): Int = icons.maxOfOrNull { it.iconHeight } ?: 0

        override fun paintIcon(component: Component?, graphics: Graphics, x: Int, y: Int) {
            var nextX = x
            icons.forEach { icon ->
                icon.paintIcon(component, graphics, nextX, y)
                nextX += icon.iconWidth + JBUI.scale(3)
            }
        }
    }
}

internal fun consumerSummary(items: List<DependencyMatch>): String {
    // Only an explicit false counts as pending; rows without consumer data do not.
    val pending = items.any { it.consumerDependency?.localProjectsScanned == false }
    val base = if (pending) {
        BrilaVioBundle.message("consumer.summary.local.pending", items.size)
    } else {
        BrilaVioBundle.message("consumer.summary", items.size, items.count { it.consumerDependency?.localProjects?.isNotEmpty() == true })
    }
    // Truncation is checked only on the first item's graph, and an empty list adds no suffix.
    return base + if (items.firstOrNull()?.consumerDependency?.graph?.truncationReasons?.isNotEmpty() == true) {
        " · ${BrilaVioBundle.message("consumer.graph.limited.short")}"
    } else {
        ""
    }
}
