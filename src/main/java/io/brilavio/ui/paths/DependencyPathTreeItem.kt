/*
 * Holds the immutable data for one row of the dependency path tree. The renderer reads its fields
 * to choose the icon, colours and extra text, and toString returns just the label.
 */
package io.brilavio.ui.paths

import java.nio.file.Path

data class DependencyPathTreeItem(
    val label: String,
    val projectPath: Path?,
    val warning: Boolean,
    val version: String? = null,
    val versionRole: DependencyPathVersionRole = DependencyPathVersionRole.INTERMEDIATE,
    val dependencyKind: String? = null,
    val branch: String? = null,
    val route: List<String> = emptyList(),
    val routeMetadata: String? = null,
    val toolTip: String? = null,
    val inferred: Boolean = false,
    val consumerNodeId: String? = null,
) {
    override fun toString(): String = label
}
