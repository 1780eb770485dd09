/*
 * Builds a Swing tree that shows how matched projects reach the current project through dependency
 * chains, and forwards selection and context-menu events to callbacks. setItems rebuilds the whole
 * model each time: each chain is inverted so the current project is the root, and steps with equal
 * keys are merged into shared branches. groupVersions then folds same-named siblings into version
 * groups, and expansion and selection are restored by node key and project path. The Renderer
 * draws every Node from its fields and from the current query. The updating flag stays set during
 * a rebuild so programmatic selection changes never reach onSelection.
 */
package io.brilavio.ui.components

import com.intellij.icons.AllIcons
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import io.brilavio.BrilaVioBundle
import io.brilavio.configuration.VersionDisplayMode
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.DependencyChainOrigin
import io.brilavio.model.DependencyMatch
import io.brilavio.model.DependencyPathNode
import io.brilavio.model.MatchType
import io.brilavio.model.VersionDelta
import io.brilavio.ui.table.DependencyVersionLabel
import io.brilavio.ui.table.DependencyVersionPresentation
import io.brilavio.ui.table.appendSearchHighlighted
import io.brilavio.ui.table.appendVersionText
import io.brilavio.ui.table.dependencySourceIcon
import java.awt.BorderLayout
import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Point
import java.nio.file.Path
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.ToolTipManager
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeCellRenderer
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

/**
 * Shows how a dependency impacts the current project.
 */
class DependencyImpactTree(
    private val onSelection: () -> Unit,
    private val onActions: (DependencyMatch, Component, Point) -> Unit,
    private val postfixRegexProvider: () -> String = { DependencyVersionPresentation.DEFAULT_POSTFIX_REGEX },
    private val versionDisplayModeProvider: () -> VersionDisplayMode =
        { VersionDisplayMode.SEMVER_AND_TAG }
) : JPanel(BorderLayout()) {

    // The root is an empty holder that stays hidden, so the source and other groups appear as
    // top-level rows. Discontiguous selection lets several matches be picked for the selection and
    // action callbacks.
    val tree = Tree(DefaultMutableTreeNode()).apply {
        isRootVisible = false
        showsRootHandles = true
        scrollsOnExpand = false
        selectionModel.selectionMode = TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
    }
    // Set only while setItems replaces the model, so the selection listener can ignore the
    // selection changes made there.
    private var updating = false

    // Trimmed search text kept from the last setItems call, which the renderer uses for
    // highlighting and matching.
    private var query = ""

    init {
        add(JBScrollPane(tree), BorderLayout.CENTER)
        tree.cellRenderer = Renderer()
        ToolTipManager.sharedInstance().registerComponent(tree)
        // Only user-driven selection changes reach onSelection, because setItems sets updating
        // while it restores the selection.
        tree.addTreeSelectionListener { if (!updating) onSelection() }
        tree.addMouseListener(object : java.awt.event.MouseAdapter() {
            // Both press and release are checked because Swing reports the popup trigger on
            // different events depending on the platform.
            override fun mousePressed(event: java.awt.event.MouseEvent) = popup(event)
            override fun mouseReleased(event: java.awt.event.MouseEvent) = popup(event)
            private fun popup(event: java.awt.event.MouseEvent) {
                if (!event.isPopupTrigger) return
                val path = tree.getPathForLocation(event.x, event.y) ?: return
                val node = path.lastPathComponent as? Node ?: return
                val item = node.item ?: return
                // Right-clicking a row that is already selected keeps the current multi-selection.
                // Any other row replaces the selection, so the actions apply to what was clicked.
                if (!tree.isPathSelected(path)) tree.selectionPath = path
                // Only rows that carry a DependencyMatch open actions, so grouping, warning and
                // intermediate path rows are ignored.
                onActions(item, tree, event.point)
                event.consume()
            }
        })
    }

    fun setItems(
        current: CurrentProjectInfo?,
        items: List<DependencyMatch>,
        visible: Set<Path>,
        searchQuery: String
    ) {
        // Expanded nodes are remembered by key and selected matches by project path, because the
        // rebuild creates new node objects that can't be compared by identity.
        val oldRoot = tree.model.root as DefaultMutableTreeNode
        val expanded = tree.getExpandedDescendants(TreePath(oldRoot.path))
            ?.toList().orEmpty().mapNotNull { (it.lastPathComponent as? Node)?.key }.toSet()
        val selected = selectedItems().mapTo(HashSet()) { it.projectPath }
        query = searchQuery.trim()
        updating = true
        try {
            val root = DefaultMutableTreeNode()
            // Chains are hung under this source node, which stands for the current project. Its
            // fields fall back to empty values when no current project is given.
            val source = Node("source", current?.name.orEmpty(), current?.version.orEmpty(), current?.root)
            val other = Node("other", BrilaVioBundle.message("dependency.tree.other"))
            // Matches whose project path is not in visible are dropped entirely, both from chains
            // and from the other group.
            val visibleItems = items.filter { it.projectPath in visible }
            val byPath = visibleItems.associateBy { it.projectPath }
            visibleItems.forEach { item ->
                if (item.impact.chains.none { chain -> chain.nodes.size > 1 }) {
                    other.add(Node("other:${item.projectPath}", item.projectName, item.dependencyVersion, item.projectPath, item.branch, item, item.impact.cycles.isNotEmpty(), targetName = current?.name.orEmpty()))
                }
                item.impact.chains
                    .filter { chain -> chain.nodes.size > 1 }
                    .forEach { chain ->
                        var parent = source
                        // Chains run from the matched project to the target. Reversing the chain
                        // and dropping the target yields the steps from the target outward. For
                        // example, [A, B, T] becomes [B, A]: B sits under source as DIRECT and A
                        // sits under B as TRANSITIVE.
                        val path = chain.nodes.asReversed().drop(1)
                        path.forEachIndexed { index, nodeInfo ->
                            val targetInfo = chain.nodes.last()
                            // The key extends the parent's key with the step and the chain's
                            // target version, origin and inferred flag. Equal prefixes of
                            // different chains therefore share nodes, while chains to a different
                            // target version or from another origin stay apart.
                            val key = parent.key + "/" + listOf(
                                nodeInfo.projectPath,
                                nodeInfo.packageName,
                                nodeInfo.version,
                                nodeInfo.dependencyKind,
                                targetInfo.version,
                                chain.origin,
                                chain.isInferred
                            ).joinToString(":")
                            // An existing child with the same key is reused before a new one is
                            // added, which merges chains that share a prefix.
                            val child = parent.children().toList().filterIsInstance<Node>()
                                .firstOrNull { it.key == key }
                                ?: node(
                                    key,
                                    nodeInfo,
                                    byPath[nodeInfo.projectPath],
                                    if (index == 0) MatchType.DIRECT else MatchType.TRANSITIVE,
                                    targetInfo.version,
                                    targetInfo.packageName,
                                    chain.origin,
                                    chain.isInferred
                                )
                                    .also(parent::add)
                            // Only the last step, the matched project itself, gets the item, so
                            // intermediate steps stay plain path rows unless another match claims
                            // them.
                            if (index == path.size - 1) child.item = item
                            parent = child
                        }
                        // At most one limit warning is added under a given branch, however many
                        // truncated chains end there.
                        if (item.impact.pathsTruncated) {
                            val key = parent.key + "/limit"
                            if (parent.children().toList().filterIsInstance<Node>().none { it.key == key }) {
                                parent.add(
                                    Node(
                                        key,
                                        BrilaVioBundle.message("dependency.tree.limited"),
                                        warning = true
                                    )
                                )
                            }
                        }
                    }
            }
            if (source.childCount > 0) root.add(source)
            if (other.childCount > 0) root.add(other)
            // Only the source subtree is grouped by version, so the flat other list keeps one row
            // per match.
            groupVersions(source)
            tree.model = DefaultTreeModel(root)
            // Top-level groups are always expanded so the first level of each group is visible
            // after every rebuild.
            root.children().toList().forEach { tree.expandPath(TreePath((it as DefaultMutableTreeNode).path)) }
            root.preorderEnumeration().toList().filterIsInstance<Node>().forEach { node ->
                if (node.key in expanded || (query.isNotEmpty() && node.item != null)) tree.makeVisible(TreePath(node.path))
                if (node.key in expanded) tree.expandPath(TreePath(node.path))
            }
            // A project can appear at several places in the tree, so every node carrying a
            // previously selected project path is selected again.
            val selections = root.preorderEnumeration().toList().filterIsInstance<Node>()
                .filter { it.item?.projectPath in selected }
                .map { TreePath(it.path) }
            if (selections.isNotEmpty()) tree.setSelectionPaths(selections.toTypedArray())
        } finally {
            // Reset in finally so a failed rebuild doesn't leave selection events muted.
            updating = false
        }
    }

    // Works bottom-up: children are grouped first, then siblings sharing a label are moved under
    // one new group node. For example, two children labelled lodash with different versions become
    // a lodash group holding two version branches.
    private fun groupVersions(parent: Node) {
        val children = parent.children().toList().filterIsInstance<Node>()
        children.forEach(::groupVersions)
        // Limit warning rows carry no item and no version, and they are kept out of grouping so
        // they stay in place.
        val groups = children.filterNot { it.warning && it.item == null && it.version.isEmpty() }.groupBy { it.label }
        // The child list was captured above, so clearing here only resets the order in which the
        // children are re-added.
        parent.removeAllChildren()
        val added = LinkedHashSet<String>()
        children.forEach { child ->
            val variants = groups[child.label].orEmpty()
            if (variants.size <= 1) parent.add(child)
            else if (added.add(child.label)) {
                val group = Node(
                    parent.key + "/package:" + child.label,
                    child.label,
                    matchType = child.item?.matchType ?: child.matchType
                )
                // sortedBy puts false before true, so variants with a project path, the local
                // versions, come before those without one.
                variants.sortedBy { it.projectPath == null }.forEach {
                    // Marks the node so it renders and stringifies as a version under its group
                    // instead of repeating the label.
                    it.isVersionBranch = true
                    group.add(it)
                }
                parent.add(group)
            }
        }
    }

    // Turns one chain step into a Node. A missing branch becomes empty, and any cycle in the
    // attached match sets the warning flag.
    private fun node(
        key: String,
        step: DependencyPathNode,
        item: DependencyMatch?,
        matchType: MatchType,
        targetVersion: String,
        targetName: String,
        origin: DependencyChainOrigin?,
        inferred: Boolean
    ) = Node(
        key,
        step.packageName,
        step.version,
        step.projectPath,
        step.branch ?: "",
        item,
        item?.impact?.cycles?.isNotEmpty() == true,
        matchType,
        targetVersion,
        targetName,
        origin,
        inferred
    )

    // Path rows report the matched project with dependencyVersion replaced by the version that
    // chain reaches. Rows from the other group have no target version and return the match
    // unchanged.
    fun itemAt(point: Point): DependencyMatch? {
        val node = tree.getPathForLocation(point.x, point.y)?.lastPathComponent as? Node
        return node?.item?.let { item ->
            node.targetVersion?.let { item.copy(dependencyVersion = it) } ?: item
        }
    }

    // The same match can sit on several selected rows, so duplicates are removed by project path.
    fun selectedItems(): List<DependencyMatch> = tree.selectionPaths.orEmpty()
        .mapNotNull { (it.lastPathComponent as? Node)?.item }
        .distinctBy { it.projectPath }

    // Picks the first node in preorder whose match has this project path. It returns false and
    // changes nothing when no such node exists.
    fun selectRow(path: Path, additive: Boolean = false): Boolean {
        val root = tree.model.root as DefaultMutableTreeNode
        val node = root.preorderEnumeration().asSequence()
            .filterIsInstance<Node>()
            .firstOrNull { it.item?.projectPath == path }
            ?: return false
        val treePath = TreePath(node.path)
        if (additive) tree.addSelectionPath(treePath) else tree.selectionPath = treePath
        tree.makeVisible(treePath)
        tree.getPathBounds(treePath)?.let { rect ->
            val visible = tree.visibleRect
            // The row's horizontal span is replaced with the visible one, so the tree scrolls only
            // vertically to show the row.
            rect.x = visible.x
            rect.width = visible.width
            tree.scrollRectToVisible(rect)
        }
        return true
    }

    // Installing a new renderer makes the tree lay out and repaint its rows, so changed postfix or
    // display-mode providers take effect.
    fun refreshPresentation() {
        tree.cellRenderer = Renderer()
    }

    // One instance is reused to paint every row, which is why each call first clears all four
    // parts before filling them.
    private inner class Renderer : JPanel(GridBagLayout()), TreeCellRenderer {
        private val name = SimpleColoredComponent().apply { isOpaque = false }
        private val caption = SimpleColoredComponent().apply { isOpaque = false }
        private val version = DependencyVersionLabel()
        private val metadata = SimpleColoredComponent().apply { isOpaque = false }

        init {
            isOpaque = false
            listOf(name, caption, version, metadata).forEachIndexed { i, c ->
                add(
                    c,
                    GridBagConstraints().apply {
                        gridx = i
                        weighty = 1.0
                        // Only the metadata column takes the extra width, so the name, caption and
                        // version stay packed to the left.
                        weightx = if (i == 3) 1.0 else 0.0
                        anchor = GridBagConstraints.WEST
                        insets = JBUI.insetsRight(6)
                    }
                )
            }
        }

        override fun getTreeCellRendererComponent(
            tree: JTree,
            value: Any?,
            selected: Boolean,
            expanded: Boolean,
            leaf: Boolean,
            row: Int,
            hasFocus: Boolean
        ): Component {
            name.clear()
            name.icon = null
            caption.clear()
            metadata.clear()
            metadata.icon = null
            version.isVisible = false
            toolTipText = null
            listOf(name, caption, version, metadata).forEach { it.font = tree.font }
            // Anything that isn't a Node, such as the hidden root, is drawn as an empty row.
            val node = value as? Node ?: return this
            val color = if (selected) UIUtil.getTreeSelectionForeground(hasFocus) else tree.foreground
            val source = node.item?.matchType ?: node.matchType
            source?.let { name.icon = dependencySourceIcon(it) }
            // Version branches omit the package name because their group row above already shows
            // it.
            if (node.isVersionBranch.not()) {
                appendSearchHighlighted(name, node.label, query, color, false)
            }
            if (node.item != null || node.version.isNotEmpty()) {
                // Rows without a match get a placeholder DependencyMatch built from the node, so
                // the version label can render them in the same way. A missing match type falls
                // back to NOT_FOUND.
                val item = node.item?.let { original -> node.targetVersion?.let { original.copy(dependencyVersion = it) } ?: original } ?: DependencyMatch(
                    node.label,
                    node.projectPath ?: Path.of("."),
                    node.version,
                    "",
                    "",
                    false,
                    matchType = node.matchType ?: MatchType.NOT_FOUND,
                    versionDelta = VersionDelta.UNKNOWN
                )
                val captionText = when {
                    node.isLocalVersionBranch() -> BrilaVioBundle.message("dependency.tree.local.version")
                    node.item != null -> BrilaVioBundle.message("dependency.tree.uses", node.targetName)
                    else -> BrilaVioBundle.message(
                        if (node.origin?.fileName == null || node.projectPath != null) "dependency.tree.project.version"
                        else "dependency.tree.locked.version"
                    )
                }
                val captionColor = when {
                    !node.isLocalVersionBranch() -> UIUtil.getContextHelpForeground()
                    selected -> color
                    else -> LOCAL_VERSION_FOREGROUND
                }
                appendSearchHighlighted(caption, captionText, query, captionColor, false)
                if (node.isLocalVersionBranch()) {
                    version.clear()
                    version.toolTipText = "<html>${StringUtil.escapeXmlEntities(node.version)}</html>"
                    appendVersionText(
                        component = version,
                        value = node.version,
                        presentation = DependencyVersionPresentation(postfixRegexProvider()),
                        mode = versionDisplayModeProvider(),
                        query = query,
                        color = if (selected) color else LOCAL_VERSION_FOREGROUND
                    )
                } else {
                    version.render(
                        item,
                        postfixRegexProvider(),
                        query,
                        versionDisplayModeProvider()
                    )
                }
                version.icon = null
                version.isVisible = true
                toolTipText = version.toolTipText
            }
            // Local version rows also show which version of the target that branch leads to.
            if (node.isLocalVersionBranch() && node.targetVersion != null) {
                appendSearchHighlighted(
                    metadata,
                    BrilaVioBundle.message("dependency.tree.path.uses", node.targetName, node.targetVersion),
                    query,
                    UIUtil.getContextHelpForeground(),
                    false
                )
            }
            // Match rows reached through a chain show the project's own version next to the
            // version the chain targets.
            if (!node.isLocalVersionBranch() && node.item != null && node.targetVersion != null && node.version.isNotEmpty()) {
                appendSearchHighlighted(
                    metadata,
                    BrilaVioBundle.message("dependency.tree.project.version.value", node.version),
                    query,
                    UIUtil.getContextHelpForeground(),
                    false
                )
            }
            if (!node.isLocalVersionBranch() && node.item == null && node.targetVersion != null) {
                appendSearchHighlighted(
                    metadata,
                    BrilaVioBundle.message("dependency.tree.path.uses", node.targetName, node.targetVersion),
                    query,
                    UIUtil.getContextHelpForeground(),
                    false
                )
            }
            // The project path is shown only when sibling version branches come from more than one
            // project, since otherwise it adds nothing.
            if (node.isLocalVersionBranch()) {
                val parent = node.parent as? Node
                val paths = parent?.children()?.toList()
                    .orEmpty()
                    .filterIsInstance<Node>()
                    .mapNotNull { it.projectPath }
                    .distinct()
                if (paths.size > 1) appendSearchHighlighted(metadata, " · ${node.projectPath}", query, UIUtil.getContextHelpForeground(), false)
            }
            // An origin without a file name is labelled linked for LINKED and package.json for any
            // other origin.
            node.origin?.let { origin ->
                appendSearchHighlighted(
                    metadata,
                    " · ${origin.fileName ?: if (origin == DependencyChainOrigin.LINKED) "linked" else "package.json"}",
                    query,
                    UIUtil.getContextHelpForeground(),
                    false
                )
            }
            if (node.inferred) appendSearchHighlighted(metadata, " · ${BrilaVioBundle.message("dependency.tree.inferred")}", query, UIUtil.getContextHelpForeground(), false)
            if (node.warning) metadata.icon = AllIcons.General.Warning
            (node.item?.branch ?: node.branch).takeIf { it.isNotEmpty() }?.let {
                appendSearchHighlighted(metadata, " · $it", query, UIUtil.getContextHelpForeground(), false)
            }
            // Reveals the project path when the query matches it, so rows found by path show why
            // they matched.
            if (query.isNotEmpty() && node.projectPath?.toString()?.contains(query, true) == true) {
                appendSearchHighlighted(metadata, " · ${node.projectPath}", query, UIUtil.getContextHelpForeground(), false)
            }
            // Adds the project path, the origin file and a help text to any version tooltip set
            // above. Rows with a match have the tooltip removed entirely below.
            val support = listOfNotNull(
                node.projectPath?.toString(),
                node.origin?.fileName,
                BrilaVioBundle.message("dependency.tree.version.help")
            ).joinToString(" · ")
            val escaped = StringUtil.escapeXmlEntities(support)
            val base = getToolTipText()?.removeSuffix("</html>")
            setToolTipText(if (base == null) "<html>$escaped</html>" else "$base<br><br>$escaped</html>")
            if (node.item != null) setToolTipText(null)
            return this
        }
    }

    // Each tree row holds display data plus an optional match. key identifies the row across
    // rebuilds, and item is mutable because setItems attaches the match to a node after it has
    // been created.
    class Node(
        val key: String,
        val label: String,
        val version: String = "",
        val projectPath: Path? = null,
        val branch: String = "",
        var item: DependencyMatch? = null,
        val warning: Boolean = false,
        val matchType: MatchType? = null,
        val targetVersion: String? = null,
        val targetName: String = "",
        val origin: DependencyChainOrigin? = null,
        val inferred: Boolean = false
    ) : DefaultMutableTreeNode() {
        var isVersionBranch = false

        /**
         * Version branches stringify as their version: local ones wrap it in a message, and match
         * rows prefer the chain's target version. All other nodes stringify as their label.
         */
        override fun toString(): String = when {
            !isVersionBranch -> label
            isLocalVersionBranch() ->
                BrilaVioBundle.message("dependency.tree.local.version.value", version)
            item != null -> targetVersion ?: version
            else -> version
        }

        /**
         * A version branch with a project path belongs to a local project rather than to a locked
         * or resolved entry.
         */
        fun isLocalVersionBranch(): Boolean = isVersionBranch && projectPath != null
    }

    private companion object {
        /**
         * A named theme color, so a theme can override it; otherwise JBColor picks the light or
         * dark value.
         */
        val LOCAL_VERSION_FOREGROUND = JBColor.namedColor(
            "BrilaVio.Tree.localVersionForeground",
            JBColor(0x517A68, 0x7F9C8C)
        )
    }
}
