/*
 * Shows consuming projects as a lazily expanded Swing tree built from one shared lockfile
 * dependency graph. setItems works out which graph node ids lie on a path from a root to any
 * visible row, builds top-level nodes, then restores expansion and selection by string key.
 * Children are created only when a node is about to expand, and a "…" placeholder marks that
 * children exist. Each Node maps back to a DependencyMatch through byPath, and nested nodes
 * rewrite that match to describe their own graph node. The popup handler and renderer read the
 * same shared state: items, byPath, graph, needed and searchQuery.
 */
package io.brilavio.ui.components

import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.UIUtil
import io.brilavio.configuration.VersionDisplayMode
import io.brilavio.model.ConsumerDependencyGraph
import io.brilavio.model.DependencyMatch
import io.brilavio.services.actions.PublicationVersionTemplate
import io.brilavio.ui.table.DependencyVersionPresentation
import io.brilavio.ui.table.ConsumerTooltip
import io.brilavio.ui.table.appendConsumerVersionText
import io.brilavio.ui.table.appendSearchHighlighted
import io.brilavio.ui.table.consumerSectionIcon
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Path
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.ToolTipManager
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

/** Expandable dependency tree of consuming projects. */
internal class ConsumerDependencyTree(
    private val onSelection: () -> Unit,
    private val onActions: (DependencyMatch, Component, Point) -> Unit,
    private val postfixRegexProvider: () -> String = { DependencyVersionPresentation.DEFAULT_POSTFIX_REGEX },
    private val versionDisplayModeProvider: () -> VersionDisplayMode = { VersionDisplayMode.SEMVER_AND_TAG },
) : JPanel(BorderLayout()) {
    // The hidden root holds only top-level nodes, root handles let those expand, and discontiguous
    // selection allows picking several rows.
    val tree = Tree(DefaultMutableTreeNode()).apply {
        isRootVisible = false
        showsRootHandles = true
        selectionModel.selectionMode = javax.swing.tree.TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
    }
    private var items: List<DependencyMatch> = emptyList()
    // associateBy keeps the last match when two entries share a project path.
    private var byPath: Map<Path, DependencyMatch> = emptyMap()
    private var visible: Set<Path> = emptySet()
    private var graph: ConsumerDependencyGraph? = null
    // Graph node ids reachable upward from the lockfile nodes of visible rows; only these ids get
    // tree nodes.
    private var needed: Set<String> = emptySet()
    // Set while the model is rebuilt so that replacing the model and restoring the selection do
    // not fire onSelection.
    private var updating = false
    private var searchQuery = ""

    init {
        add(JBScrollPane(tree), BorderLayout.CENTER)
        tree.cellRenderer = Renderer()
        ToolTipManager.sharedInstance().registerComponent(tree)
        tree.addTreeSelectionListener { if (!updating) onSelection() }
        tree.addTreeWillExpandListener(object : TreeWillExpandListener {
            // Expanding replaces the placeholder child with real children, built once per node.
            override fun treeWillExpand(event: TreeExpansionEvent) {
                (event.path.lastPathComponent as? Node)?.let(::load)
            }

            override fun treeWillCollapse(event: TreeExpansionEvent) = Unit
        })
        tree.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(event: MouseEvent) = popup(event)

            override fun mouseReleased(event: MouseEvent) = popup(event)

            private fun popup(event: MouseEvent) {
                // Both press and release are checked because which event is the popup trigger
                // differs by platform.
                if (!event.isPopupTrigger) return
                val path = tree.getPathForLocation(event.x, event.y) ?: return
                val node = path.lastPathComponent as? Node ?: return
                // Right-clicking an unselected node selects only it, while right-clicking inside
                // an existing multi-selection keeps that selection.
                if (!tree.isPathSelected(path)) tree.selectionPath = path
                node.item()?.let { onActions(it, tree, event.point) }
                event.consume()
            }
        })
    }

    fun setItems(values: List<DependencyMatch>, visibleRows: Set<Path>, query: String = "") {
        // With the same graph and the same rows the model is kept and only repainted.
        val searchChanged = searchQuery != query.trim() || visible != visibleRows
        searchQuery = query.trim()
        // searchChanged is computed before searchQuery is overwritten, so it still compares
        // against the old query.
        val nextGraph = values.firstOrNull()?.consumerDependency?.graph
        // The graph is compared by identity and the rows by project path in order, so a reorder
        // counts as a change.
        val unchanged = graph === nextGraph &&
            items.map(DependencyMatch::projectPath) == values.map(DependencyMatch::projectPath) &&
            visible == visibleRows
        // items and byPath are replaced even on the unchanged path, so the renderer sees the new
        // match objects.
        items = values
        byPath = values.associateBy(DependencyMatch::projectPath)
        if (unchanged) {
            if (searchChanged && searchQuery.isNotEmpty()) revealMatches()
            tree.repaint()
            return
        }
        val root = tree.model.root as DefaultMutableTreeNode
        // Keys are strings, so they still match the new Node instances: a project path for direct
        // rows, "root:id" for bare roots and "parentKey/id" for nested nodes.
        val expanded = tree.getExpandedDescendants(TreePath(root.path))
            ?.iterator()
            ?.asSequence()
            ?.mapNotNull { (it.lastPathComponent as? Node)?.key }
            ?.toSet()
            .orEmpty()
        val selected = tree.selectionPaths?.mapNotNull { (it.lastPathComponent as? Node)?.key }.orEmpty()
        graph = nextGraph
        visible = visibleRows
        // Walks parents breadth-first, for example visible C with parent B and root A gives {C, B,
        // A}; add returning false stops cycles and repeats.
        val required = values.filter { it.projectPath in visible }
            .flatMapTo(mutableSetOf()) { it.consumerDependency?.lockfileNodeIds.orEmpty() }
        val queue = ArrayDeque(required)
        while (queue.isNotEmpty()) {
            val next = queue.removeFirst()
            graph?.nodes?.get(next)?.parents.orEmpty().forEach { if (required.add(it)) queue.addLast(it) }
        }
        needed = required
        updating = true
        try {
        val nextRoot = DefaultMutableTreeNode()
        val representedRoots = linkedSetOf<String>()
        // Direct matches become rootContext nodes; their root ids are recorded even when the node
        // is not added, so those roots are not shown again.
        values.filter { it.consumerDependency?.direct == true }.forEach { r ->
            val d = r.consumerDependency!!
            val rootIds = (d.lockfileNodeIds intersect graph?.rootIds.orEmpty()).also { representedRoots += it }
            if (r.projectPath in visible || rootIds.any { it in needed }) nextRoot.add(node(r.projectPath, null, emptySet(), true, r.projectPath.toString()))
        }
        // Needed graph roots that no direct match covers get their own top-level node, using the
        // first row whose lockfile ids contain the root.
        graph?.rootIds.orEmpty().filter { it !in representedRoots && it in needed }.forEach { id ->
            rowFor(id)?.let { nextRoot.add(node(it.projectPath, id, emptySet(), false, "root:$id")) }
        }
        tree.model = DefaultTreeModel(nextRoot)
        // rowCount grows as paths expand, so nested nodes are reached parent-first; expandPath
        // fires treeWillExpand, which loads the children.
        var i = 0
        while (i < tree.rowCount) {
            val path = tree.getPathForRow(i++)
            if ((path.lastPathComponent as? Node)?.key in expanded) tree.expandPath(path)
        }
        // Selection is restored after expansion because only loaded nodes can match a saved key.
        nextRoot.preorderEnumeration().toList().filterIsInstance<Node>().filter { it.key in selected }
            .map { TreePath(it.path) }
            .takeIf { it.isNotEmpty() }
            ?.let { tree.selectionPaths = it.toTypedArray() }
        if (searchQuery.isNotEmpty()) revealMatches()
        } finally {
            // The flag is reset even if building the model throws.
            updating = false
        }
    }

    fun itemAt(point: Point): DependencyMatch? = (tree.getPathForLocation(point.x, point.y)?.lastPathComponent as? Node)?.item()

    // The same project can sit under several parents, so duplicates are dropped by path.
    fun selectedItems(): List<DependencyMatch> = tree.selectionPaths.orEmpty()
        .mapNotNull { (it.lastPathComponent as? Node)?.item() }
        .distinctBy(DependencyMatch::projectPath)

    // Returns whether the row was found; finding it may expand nodes along the route.
    fun selectRow(row: Path, additive: Boolean = false): Boolean =
        findRowPath(row)?.also {
            if (additive) tree.addSelectionPath(it) else tree.selectionPath = it
            tree.scrollPathToVisible(it)
        } != null

    /** Makes the tree paths of all visible rows visible and scrolls to the first one. */
    private fun revealMatches() {
        val paths = visible.mapNotNull { findRowPath(it) }
        paths.forEach { tree.makeVisible(it) }
        paths.firstOrNull()?.let(tree::scrollPathToVisible)
    }

    // The fast path is a top-level direct node for the row.
    private fun findRowPath(row: Path): TreePath? {
        val root = tree.model.root as DefaultMutableTreeNode
        (root.children().toList().filterIsInstance<Node>().firstOrNull { it.row == row && it.rootContext })?.let { return TreePath(it.path) }
        // Otherwise search upwards through the parents, breadth-first, for a top-level
        // node and expand the route from there down to the row.
        data class Route(val id: String, val reverse: List<String>)

        // Searches upward from the row's lockfile ids, where reverse lists the ids from the target
        // to the current id. For example, target C with parents B then A gives [C, B, A]; if A is
        // top-level, the walk goes down through B and then C.
        val targets = byPath[row]?.consumerDependency?.lockfileNodeIds.orEmpty()
        val queue = ArrayDeque(targets.map { Route(it, listOf(it)) })
        val seen = hashSetOf<String>()
        while (queue.isNotEmpty()) {
            val route = queue.removeFirst()
            // Each id is tried only on its first, shortest route.
            if (!seen.add(route.id)) continue
            root.children().toList().filterIsInstance<Node>().firstOrNull { route.id in it.ids }?.let { first ->
                var node: Node = first
                var ok = true
                // The first id is the top-level node found above; walk down the rest of the route.
                for (id in route.reverse.asReversed().drop(1)) {
                    // Expanding first makes load create the children that are searched next.
                    tree.expandPath(TreePath(node.path))
                    val next = node.children().toList().filterIsInstance<Node>().firstOrNull { child ->
                        child.id == id
                    }
                    // A missing child, such as one with no row, abandons this route and the search
                    // continues with others.
                    if (next == null) { ok = false; break }
                    node = next
                }
                if (ok) return TreePath(node.path)
            }
            graph?.nodes?.get(route.id)?.parents.orEmpty().forEach { queue.addLast(Route(it, route.reverse + it)) }
        }
        return null
    }

    // Returns null when no row lists the id, and callers then skip the node.
    private fun rowFor(id: String): DependencyMatch? =
        items.firstOrNull { id in it.consumerDependency?.lockfileNodeIds.orEmpty() }

    private fun node(
        row: Path,
        id: String?,
        ancestors: Set<String>,
        rootContext: Boolean,
        key: String,
    ): Node {
        // An id already among its ancestors is shown as a cycle and never gets children.
        val cycle = id != null && id in ancestors
        val node = Node(row, id, ancestors, rootContext, key, cycle)
        // The placeholder is added only when some dependency is needed, so leaves show no expand
        // handle; item lookups ignore it because it is not a Node.
        if (!cycle && node.ids.any { current -> graph?.nodes?.get(current)?.dependencies.orEmpty().any { it in needed } }) {
            node.add(DefaultMutableTreeNode("…"))
        }
        return node
    }

    private fun load(node: Node) {
        // Children persist across collapse, so loading runs once per node.
        if (node.loaded || node.cycle) return
        node.loaded = true
        node.removeAllChildren()
        // Ancestors accumulate along the path for cycle detection in the children.
        val ancestors = node.ancestors + node.ids
        // linkedSetOf removes dependencies shared by several ids while keeping their order.
        node.ids.flatMapTo(linkedSetOf()) { graph?.nodes?.get(it)?.dependencies.orEmpty() }
            .filter { it in needed }
            .forEach { id -> rowFor(id)?.let { node.add(this.node(it.projectPath, id, ancestors, false, "${node.key}/$id")) } }
        (tree.model as DefaultTreeModel).nodeStructureChanged(node)
    }

    fun refreshPresentation() {
        // A new renderer drops the cached version presentation.
        tree.cellRenderer = Renderer()
    }

    // Node state is fixed at creation, but item() and ids read the current byPath and graph on
    // each call.
    internal inner class Node(
        val row: Path,
        val id: String?,
        val ancestors: Set<String>,
        val rootContext: Boolean,
        val key: String,
        val cycle: Boolean = false,
    ) : DefaultMutableTreeNode() {
        var loaded = false
        /**
         * Nested nodes use their own id, while top-level nodes use the row's lockfile ids that are
         * also graph roots.
         */
        val ids: Set<String> get() = id?.let(::setOf) ?: (byPath[row]?.consumerDependency?.lockfileNodeIds.orEmpty() intersect graph?.rootIds.orEmpty())

        override fun toString(): String = item()?.projectName.orEmpty()

        fun item(): DependencyMatch? {
            val original = byPath[row] ?: return null
            // Top-level nodes show the match unchanged.
            if (rootContext) return original
            // Nested nodes show the name and version of their own graph node.
            val graphNode = id?.let { graph?.nodes?.get(it) } ?: return original
            val d = original.consumerDependency ?: return original
            return original.copy(
                projectName = graphNode.name,
                dependencyVersion = graphNode.version,
                consumerDependency = d.copy(
                    resolutions = emptyList(),
                    resolvedVersions = setOf(graphNode.version),
                    availableVersions = if (!graphNode.inferred && PublicationVersionTemplate.isValid(graphNode.version)) listOf(graphNode.version) else emptyList(),
                    direct = false,
                    // Only this graph node's lockfile entry belongs to the row.
                    lockfileNodeIds = setOf(graphNode.id),
                    relationInferred = graphNode.inferred,
                ),
            )
        }
    }

    private inner class Renderer : ColoredTreeCellRenderer() {
        /**
         * Cached and rebuilt only when the provider's pattern string changes.
         */
        private var presentation = DependencyVersionPresentation(DependencyVersionPresentation.DEFAULT_POSTFIX_REGEX)
        private var pattern: String? = null
        override fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, focus: Boolean) {
            // These are cleared first, so placeholder and unmatched rows, which return early, show
            // neither.
            icon = null
            toolTipText = null
            val n = value as? Node ?: return
            val item = n.item() ?: return
            val d = item.consumerDependency ?: return
            icon = consumerSectionIcon(d.sections, d.resolutions.isNotEmpty(), !d.direct)
            appendSearchHighlighted(this, item.projectName, searchQuery, if (selected) UIUtil.getTreeSelectionForeground(focus) else tree.foreground, false)
            postfixRegexProvider().let { if (pattern != it) { presentation = DependencyVersionPresentation(it); pattern = it } }
            append("  ")
            appendConsumerVersionText(this, d, presentation, versionDisplayModeProvider(), searchQuery)
            // Sections, local project paths and branches that contain the query are listed; a
            // blank query lists none.
            val contextual = (d.sections + d.localProjects.flatMap { listOf(it.path.toString(), it.branch) })
                .filter { searchQuery.isNotBlank() && it.contains(searchQuery, ignoreCase = true) }
            if (contextual.isNotEmpty()) appendSearchHighlighted(this, " · ${contextual.joinToString()}", searchQuery, UIUtil.getContextHelpForeground(), false)
            if (n.cycle) append("  ↻ cycle", SimpleTextAttributes.GRAYED_ATTRIBUTES)
            toolTipText = "<html>${ConsumerTooltip.presentation(item).description}</html>"
        }
    }
}
