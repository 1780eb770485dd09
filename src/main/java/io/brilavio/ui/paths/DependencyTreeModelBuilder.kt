/*
 * Turns one dependency match into a Swing tree model: the project name at the root, one summary
 * node per dependency chain with that chain's packages nested one under the next, then optional
 * groups for cycles and truncation. Nodes carry DependencyPathTreeItem values whose labels and
 * hints come from bundle messages. pathKey reduces a tree path to its node labels, so a selected
 * or expanded path can be matched against a rebuilt model. Matches that carry a consumer
 * dependency are built elsewhere.
 */
package io.brilavio.ui.paths

import io.brilavio.BrilaVioBundle
import io.brilavio.model.DependencyChainOrigin
import io.brilavio.model.DependencyKind
import io.brilavio.model.DependencyMatch
import io.brilavio.model.GraphTruncationReason

import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

object DependencyTreeModelBuilder {
    fun build(item: DependencyMatch): DefaultTreeModel {
        val root = DefaultMutableTreeNode(item.projectName)
        // A consumer dependency takes over the whole model, so none of the chain, cycle or
        // truncation nodes below are built for such a match.
        if (item.consumerDependency != null) return ConsumerDependencyTreeModelBuilder.build(item)
        item.impact.chains.forEach { chain ->
            val source = when {
                chain.origin == DependencyChainOrigin.LINKED -> BrilaVioBundle.message("dependency.path.linked")
                chain.isInferred && chain.origin.fileName != null -> BrilaVioBundle.message(
                    "dependency.path.lockfile.inferred",
                    chain.origin.fileName
                )
                chain.isInferred -> BrilaVioBundle.message("dependency.path.inferred")
                chain.origin.fileName != null -> BrilaVioBundle.message("dependency.path.lockfile", chain.origin.fileName)
                else -> BrilaVioBundle.message("dependency.path.local")
            }
            val relation = when {
                chain.origin == DependencyChainOrigin.LINKED -> BrilaVioBundle.message("dependency.path.relation.linked")
                // Chain nodes include the source project, so two nodes mean a direct dependency;
                // four nodes, for example, give a transitive relation of 3 hops.
                chain.nodes.size <= 2 -> BrilaVioBundle.message("dependency.path.direct")
                else -> BrilaVioBundle.message("dependency.path.transitive", chain.nodes.size - 1)
            }
            val route = chain.nodes.joinToString(" → ") { it.packageName }
            val label = BrilaVioBundle.message("dependency.path.summary", route, relation, source)
            val pathItem = DependencyPathTreeItem(
                label = label,
                projectPath = null,
                warning = false,
                route = chain.nodes.map { it.packageName },
                routeMetadata = "$relation · $source",
                toolTip = BrilaVioBundle.message("dependency.path.summary.tooltip", relation, source),
                inferred = chain.isInferred
            )
            val pathRoot = DefaultMutableTreeNode(pathItem)
            // Each node of the chain is nested under the previous one
            var parent = pathRoot
            // Nodes are chained rather than added as siblings, so the tree depth equals the chain
            // length. In a one-node chain index 0 is also the last index, and the source-project
            // role wins because it is tested first. Blank versions and branches become null.
            chain.nodes.forEachIndexed { index, node ->
                val child = DefaultMutableTreeNode(
                    DependencyPathTreeItem(
                        label = node.packageName,
                        projectPath = node.projectPath,
                        warning = false,
                        version = node.version.takeIf { it.isNotBlank() },
                        versionRole = when {
                            index == 0 -> DependencyPathVersionRole.SOURCE_PROJECT
                            index == chain.nodes.lastIndex -> DependencyPathVersionRole.TARGET_PACKAGE
                            else -> DependencyPathVersionRole.INTERMEDIATE
                        },
                        dependencyKind = node.dependencyKind?.let(::dependencyKindLabel),
                        branch = node.branch?.takeIf { it.isNotBlank() }
                    )
                )
                parent.add(child)
                parent = child
            }
            root.add(pathRoot)
        }
        // Cycles go in one detail group, each shown as its packages joined by arrows.
        if (item.impact.cycles.isNotEmpty()) {
            val cyclesRoot = DefaultMutableTreeNode(DependencyPathTreeItem(BrilaVioBundle.message("dependency.cycles.title"), projectPath = null, warning = true))
            item.impact.cycles.forEach { cycle ->
                cyclesRoot.add(DefaultMutableTreeNode(DependencyPathTreeItem(cycle.packages.joinToString(" → "), projectPath = null, warning = true)))
            }
            root.add(cyclesRoot)
        }
        if (item.impact.pathsTruncated) {
            // Reasons appear in the order given, comma separated; for example PATHS then DEPTH
            // give the paths text and the depth text joined by a comma.
            val labels = item.impact.truncationReasons.joinToString(", ") {
                when (it) {
                    GraphTruncationReason.PATHS -> BrilaVioBundle.message("dependency.paths.truncated.paths")
                    GraphTruncationReason.CYCLES -> BrilaVioBundle.message("dependency.paths.truncated.cycles")
                    GraphTruncationReason.DEPTH -> BrilaVioBundle.message("dependency.paths.truncated.depth")
                    GraphTruncationReason.STEPS -> BrilaVioBundle.message("dependency.paths.truncated.steps")
                }
            }
            root.add(
                DefaultMutableTreeNode(
                    DependencyPathTreeItem(
                        BrilaVioBundle.message("dependency.paths.truncated", labels),
                        projectPath = null,
                        warning = true
                    )
                )
            )
        }
        return DefaultTreeModel(root)
    }

    fun pathKey(path: TreePath): List<String> {
        // Components that are not DefaultMutableTreeNode, or that hold a null user object,
        // contribute an empty string, so the key always has one entry per path element.
        return path.path.map { component ->
            when (val value = (component as? DefaultMutableTreeNode)?.userObject) {
                is DependencyPathTreeItem -> value.label
                else -> value?.toString() ?: ""
            }
        }
    }

    private fun dependencyKindLabel(kind: DependencyKind): String = when (kind) {
        DependencyKind.DEPENDENCY -> BrilaVioBundle.message("dependency.kind.regular")
        DependencyKind.DEV_DEPENDENCY -> BrilaVioBundle.message("dependency.kind.dev")
        DependencyKind.PEER_DEPENDENCY -> BrilaVioBundle.message("dependency.kind.peer")
        DependencyKind.OPTIONAL_DEPENDENCY -> BrilaVioBundle.message("dependency.kind.optional")
    }
}
