/*
 * Turns one dependency match with consumer-dependency info into a Swing tree model for a details
 * view. The tree groups declared, locked and registry versions, then origin sections, resolutions,
 * and lockfile graph data. The graph data covers dependents, dependencies and full root-to-target
 * chains found by ConsumerDependencyRoutes, and is followed by local projects. Package rows are
 * all built by packageNode, so they share labels, navigation text and node ids. Groups appear only
 * when their data is present, and each group's counted title is set after its children are added.
 */
package io.brilavio.ui.paths

import io.brilavio.BrilaVioBundle
import io.brilavio.model.ConsumerDependencyGraph
import io.brilavio.model.DependencyMatch
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

internal object ConsumerDependencyTreeModelBuilder {
    fun build(item: DependencyMatch): DefaultTreeModel {
        // The match must carry consumerDependency; a null here throws IllegalArgumentException
        // before any node is built.
        val info = requireNotNull(item.consumerDependency)
        val root = DefaultMutableTreeNode(item.projectName)
        val graph = info.graph

        root.add(DefaultMutableTreeNode("Versions").apply {
            if (info.direct) {
                add(DefaultMutableTreeNode(DependencyPathTreeItem("Declared", null, false, info.reference, DependencyPathVersionRole.SOURCE_PROJECT, info.sections.joinToString())))
            }
            // When no resolved versions are listed, joinToString yields an empty string, which
            // becomes "Unknown".
            add(DefaultMutableTreeNode(DependencyPathTreeItem("Locked", null, false, info.resolvedVersions.joinToString().ifEmpty { "Unknown" })))
            add(DefaultMutableTreeNode(DependencyPathTreeItem("Registry latest", null, false, info.latestVersion ?: "Unknown", DependencyPathVersionRole.TARGET_PACKAGE)))
        })
        // Origin sections are shown only for indirect dependencies; direct ones already list their
        // sections on the Declared row.
        if (!info.direct && info.originSections.isNotEmpty()) {
            root.add(
                DefaultMutableTreeNode(
                    DependencyPathTreeItem(
                        BrilaVioBundle.message("consumer.details.sections"),
                        null,
                        false,
                        dependencyKind = info.originSections.joinToString(),
                    ),
                ),
            )
        }
        // The group is skipped entirely when there are no resolutions, and its title embeds the
        // count, e.g. "Resolutions (2)".
        if (info.resolutions.isNotEmpty()) {
            root.add(
                DefaultMutableTreeNode("Resolutions (${info.resolutions.size})").apply {
                    info.resolutions.forEach { resolution ->
                        add(
                            DefaultMutableTreeNode(
                                DependencyPathTreeItem(
                                    label = resolution.selector,
                                    projectPath = null,
                                    warning = false,
                                    version = resolution.reference,
                                    dependencyKind = if (resolution.pathSpecific) "path-specific" else null,
                                    toolTip = resolution.manifestPath.toString(),
                                ),
                            ),
                        )
                    }
                },
            )
        }
        // Without a lockfile graph, none of the source, dependents, dependencies or routes groups
        // can be built, so a single unavailable row takes their place.
        if (graph != null) {
            root.add(DefaultMutableTreeNode(DependencyPathTreeItem("Source", null, false, dependencyKind = graph.lockfile.fileName.toString(), toolTip = graph.lockfile.toString())))
            root.add(DefaultMutableTreeNode(BrilaVioBundle.message("consumer.graph.used.by")).apply {
                // The project itself counts as a dependent when the dependency is declared
                // directly or one of its lockfile nodes is a graph root.
                val hasOwner = info.direct || info.lockfileNodeIds.any { it in graph.rootIds }
                if (hasOwner) add(DefaultMutableTreeNode(DependencyPathTreeItem(graph.projectName, info.ownerRoot, false, graph.projectVersion)))
                // A linked set drops parents shared by several matching nodes while keeping
                // first-seen order.
                val parents = info.lockfileNodeIds.flatMapTo(linkedSetOf()) { graph.nodes[it]?.parents.orEmpty() }
                parents.forEach { add(packageNode(graph, it)) }
                // The title is reset after children are added so that childCount includes the
                // project row and every parent row.
                userObject = "${BrilaVioBundle.message("consumer.graph.used.by")} ($childCount)"
            })
            root.add(DefaultMutableTreeNode(BrilaVioBundle.message("consumer.graph.requires")).apply {
                info.lockfileNodeIds.flatMapTo(linkedSetOf()) { graph.nodes[it]?.dependencies.orEmpty() }
                    .forEach { add(packageNode(graph, it)) }
                userObject = "${BrilaVioBundle.message("consumer.graph.requires")} ($childCount)"
            })

            root.add(DefaultMutableTreeNode(BrilaVioBundle.message("consumer.graph.paths")).apply {
                // A direct declaration whose lockfile nodes are not roots gets an explanatory row,
                // because the route search below will not start from the manifest itself.
                if (info.direct && info.lockfileNodeIds.none { it in graph.rootIds }) {
                    add(DefaultMutableTreeNode(BrilaVioBundle.message("consumer.graph.manifest.only", graph.projectName, item.projectName, info.reference)))
                }
                val routes = ConsumerDependencyRoutes.find(graph, info.lockfileNodeIds)
                routes.paths.forEach { path ->
                    val chain = listOf(graph.projectName) + path.map { graph.nodes.getValue(it).name }
                    val pathNode = DefaultMutableTreeNode(
                        DependencyPathTreeItem(
                            label = chain.joinToString(" → "),
                            projectPath = null,
                            warning = false,
                            route = chain,
                            routeMetadata = graph.lockfile.fileName.toString(),
                        ),
                    )
                    // Under each route's summary row, a nested chain starts at the project and
                    // goes one level deeper per package.
                    var parent: DefaultMutableTreeNode = DefaultMutableTreeNode(
                        DependencyPathTreeItem(
                            graph.projectName,
                            projectPath = info.ownerRoot,
                            warning = false,
                            version = graph.projectVersion,
                            versionRole = DependencyPathVersionRole.SOURCE_PROJECT,
                        ),
                    ).also(pathNode::add)
                    // Each package becomes the child of the previous one; only the last id in the
                    // route is marked as the target.
                    path.forEachIndexed { index, id ->
                        val child = packageNode(graph, id, target = index == path.lastIndex)
                        parent.add(child)
                        parent = child
                    }
                    add(pathNode)
                }
                if (routes.cycle) add(DefaultMutableTreeNode(DependencyPathTreeItem(BrilaVioBundle.message("consumer.graph.cycle"), null, warning = true)))
                // The limited notice appears if the route search stopped early or the graph itself
                // records truncation reasons.
                if (routes.limited || graph.truncationReasons.isNotEmpty()) add(DefaultMutableTreeNode(DependencyPathTreeItem(BrilaVioBundle.message("consumer.graph.limited"), null, warning = true)))
            })
        } else {
            root.add(DefaultMutableTreeNode(BrilaVioBundle.message("consumer.graph.unavailable")))
        }
        // Local project rows carry their own path, version and branch and need no graph.
        if (info.localProjects.isNotEmpty()) {
            root.add(
                DefaultMutableTreeNode("Local projects (${info.localProjects.size})").apply {
                    info.localProjects.forEach {
                        add(
                            DefaultMutableTreeNode(
                                DependencyPathTreeItem(
                                    label = it.path.fileName.toString(),
                                    projectPath = it.path,
                                    warning = false,
                                    version = it.version,
                                    branch = it.branch,
                                    toolTip = it.path.toString(),
                                ),
                            ),
                        )
                    }
                },
            )
        }
        return DefaultTreeModel(root)
    }

    /**
     * Builds one package row from graph.nodes, throwing if the id is absent. Its toolTip text
     * combines name@version, the node id and a navigation hint, and consumerNodeId keeps the raw id
     * for later lookups.
     */
    private fun packageNode(graph: ConsumerDependencyGraph, id: String, target: Boolean = false): DefaultMutableTreeNode {
        val node = graph.nodes.getValue(id)
        return DefaultMutableTreeNode(
            DependencyPathTreeItem(
                label = node.name,
                projectPath = null,
                warning = false,
                version = node.version,
                versionRole = if (target) DependencyPathVersionRole.TARGET_PACKAGE else DependencyPathVersionRole.INTERMEDIATE,
                toolTip = "${node.name}@${node.version} · $id\n${BrilaVioBundle.message("consumer.graph.navigate")}",
                inferred = node.inferred,
                consumerNodeId = id,
            ),
        )
    }
}
