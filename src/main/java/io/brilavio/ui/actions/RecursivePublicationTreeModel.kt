/*
 * Shows a recursive publication session as a Swing tree table. The companion builds the node tree
 * from the plan's chains, and the model then reads and writes session state for each cell. Each
 * chain becomes a path from the root, and every node on that path records the chain, so a node's
 * inclusion comes from how many of its chains are enabled. Edits to the inclusion or
 * future-version column go back to the session and then call onChanged, while inputProblems
 * gathers validation messages for the included packages.
 */
package io.brilavio.ui.actions

import com.intellij.ui.treeStructure.treetable.TreeTableModel
import io.brilavio.model.GitState
import io.brilavio.services.actions.PublicationVersionTemplate
import io.brilavio.services.actions.RecursivePublicationPlanner
import io.brilavio.services.actions.RecursivePublicationSession
import java.nio.file.Path
import java.util.Collections
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

internal class RecursivePublicationTreeModel(
    private val session: RecursivePublicationSession,
    private val gitStates: Map<Path, GitState>,
    private val confirmExclusion: (Int, List<String>) -> Boolean,
    private val onChanged: () -> Unit,
) : DefaultTreeModel(buildTree(session)), TreeTableModel {
    /**
     * Taken in preorder once, right after the superclass constructor has built the tree, so it
     * reflects the tree as built.
     */
    val nodes = Collections.list((root as Node).preorderEnumeration()).map { it as Node }
    private val columns = listOf(
        "Package / consumers", "Include paths", "Current", "Future version", "Git branch", "Git status", "Progress",
    )

    enum class Inclusion { ALL, SOME, NONE }

    data class InputProblem(val node: Node, val column: Int, val message: String)

    init {
        // A package reached through several chains appears in more than one place in the tree.
        nodes.groupBy { it.packagePath }.values.filter { it.size > 1 }.flatten()
            .forEach { it.shared = true }
    }

    /**
     * The chains set holds every plan chain that passes through this node, and shared marks a
     * package that appears at several positions.
     */
    class Node(val packagePath: Path, private val label: String) : DefaultMutableTreeNode() {
        val chains = LinkedHashSet<RecursivePublicationPlanner.Chain>()
        var shared = false
        override fun toString() = if (shared) "$label (shared)" else label
    }

    /**
     * Never fails for tree nodes, because buildTree takes every node path from the plan's
     * packages.
     */
    fun item(node: Node) = session.plan.packages.first { it.path == node.packagePath }
    /**
     * For example, a node with three chains, two of them enabled, gives SOME.
     */
    fun inclusion(node: Node): Inclusion {
        val enabled = node.chains.count { it in session.enabledChains }
        return when {
            enabled == 0 -> Inclusion.NONE
            enabled == node.chains.size -> Inclusion.ALL
            else -> Inclusion.SOME
        }
    }

    /**
     * Excluded nodes always return null, so they never block input. Column 3 checks the future
     * version, column 4 the branch and column 5 the Git status.
     */
    fun cellProblem(node: Node, column: Int, acceptsDirty: Boolean): String? {
        if (inclusion(node) == Inclusion.NONE) return null
        val pkg = item(node); val state = gitStates[node.packagePath]
        return when (column) {
            3 -> session.futureVersions[node.packagePath].orEmpty().let {
                when {
                    it.isBlank() -> "${pkg.name}: enter a future version (for example, 1.2.3)."
                    !PublicationVersionTemplate.isValid(it) -> "${pkg.name}: enter a valid SemVer future version (for example, 1.2.3)."
                    else -> null
                }
            }
            // A missing Git state, a blank branch and the detached/unknown marker all count as
            // having no usable branch.
            4 -> if (state?.branch.isNullOrBlank() || state.branch == "detached/unknown") {
                "${pkg.name}: select an active Git branch using Git branches, then refresh Git status."
            } else null
            // An unknown status (null) passes, and a dirty checkout passes once acknowledged.
            5 -> if (state?.isDirty == true && !acceptsDirty) {
                "${pkg.name}: review the dirty Git checkout and acknowledge it below the tree."
            } else null
            else -> null
        }
    }

    fun inputProblems(acceptsDirty: Boolean): List<InputProblem> {
        // Each package is checked once, even when it appears at several places in the tree.
        val included = nodes
            .filter { inclusion(it) != Inclusion.NONE }
            .distinctBy { it.packagePath }
        // Problems are grouped by column first and then by tree preorder, so all version problems
        // come before any branch problem.
        return listOf(3, 4, 5).flatMap { column -> included.mapNotNull { node ->
            cellProblem(node, column, acceptsDirty)?.let { InputProblem(node, column, it) }
        } }
    }

    override fun getColumnCount() = columns.size
    override fun getColumnName(column: Int) = columns[column]
    /**
     * Column 0 reports TreeTableModel as its class so the tree table draws the tree there, and
     * column 1 reports Inclusion so it can get its own renderer.
     */
    override fun getColumnClass(column: Int): Class<*> = when (column) {
        0 -> TreeTableModel::class.java
        1 -> Inclusion::class.java
        else -> String::class.java
    }

    override fun getValueAt(node: Any, column: Int): Any {
        val treeNode = node as Node
        val pkg = item(treeNode); val state = gitStates[pkg.path]
        return when (column) {
            0 -> treeNode.toString()
            1 -> inclusion(treeNode)
            2 -> pkg.currentVersion
            3 -> session.futureVersions[pkg.path].orEmpty()
            4 -> state?.branch.orEmpty().ifBlank { "Unknown" }
            5 -> when (state?.isDirty) {
                true -> "Dirty"
                false -> "Clean"
                null -> "Unknown"
            }
            else -> when (session.phases[pkg.path]) {
                RecursivePublicationSession.Phase.PUBLISHED -> "Published"
                RecursivePublicationSession.Phase.INSTALLED -> "Installed"
                RecursivePublicationSession.Phase.MANIFEST_UPDATED -> "Manifest updated"
                else -> "Pending"
            }
        }
    }

    override fun isCellEditable(node: Any, column: Int): Boolean {
        val treeNode = node as Node
        return when (column) {
            // Column 0 counts as editable, but setValueAt ignores edits to it.
            0 -> true
            // The root carries every chain, so toggling it is not allowed.
            1 -> treeNode != root
            // The future version is frozen once the package is published.
            3 -> session.phases[treeNode.packagePath] != RecursivePublicationSession.Phase.PUBLISHED
            else -> false
        }
    }

    override fun setValueAt(value: Any?, node: Any, column: Int) {
        val treeNode = node as Node
        if (!isCellEditable(treeNode, column)) return
        when (column) {
            1 -> {
                // Any value other than ALL, SOME included, is treated as an exclusion.
                val enable = value == Inclusion.ALL
                if (!enable) {
                    val affected = treeNode.chains.count { it in session.enabledChains }
                    // Nothing under this node is enabled, so there is no prompt and no onChanged
                    // call.
                    if (affected == 0) return
                    // Packages that no remaining enabled chain reaches drop out of the publication.
                    val remaining = session.enabledChains - treeNode.chains
                    val remainingPackages = remaining.flatMapTo(HashSet()) { it.paths }
                    val activePackages = session.enabledChains.flatMapTo(HashSet()) { it.paths }
                    val purged = session.plan.packages.filter { it.path in activePackages && it.path !in remainingPackages }
                        .map { it.name }
                    if (!confirmExclusion(affected, purged)) return
                }
                // Enabling needs no confirmation and turns on every chain through the node.
                treeNode.chains.forEach { session.setChainIncluded(it, enable) }
            }
            // A null value is stored as an empty string, and other values are trimmed.
            3 -> session.updateVersion(treeNode.packagePath, value?.toString()?.trim().orEmpty())
            else -> return
        }
        onChanged()
    }

    override fun setTree(tree: JTree?) = Unit

    companion object {
        /**
         * The plan must contain a target, or first throws. Children are matched by path, so chains
         * sharing a prefix share nodes: [c, b, t] and [d, b, t] give t, then b, then c and d.
         */
        private fun buildTree(session: RecursivePublicationSession): Node {
            val paths = session.plan.packages.associateBy { it.path }
            val target = session.plan.packages.first { it.isTarget }
            val root = Node(target.path, "${target.name} (source)")
            session.plan.chains.forEach { chain ->
                var current = root
                root.chains += chain
                // The last path of each chain stands for the root and is skipped, and the rest are
                // walked toward the chain's start.
                chain.paths.asReversed().drop(1).forEach { dependent ->
                    current = Collections.list(current.children()).filterIsInstance<Node>()
                        .firstOrNull { it.packagePath == dependent }
                    ?: Node(dependent, paths.getValue(dependent).name).also(current::add)
                    current.chains += chain
                }
            }
            return root
        }
    }
}
