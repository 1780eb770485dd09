/*
 * Draws each row of the dependency path tree from a DependencyPathTreeItem stored as a node's user
 * object. A row is either a route of package names joined by arrows, or a single label. Either
 * kind may be followed by a version, a kind, a branch and a tooltip. Colours come from named theme
 * keys with light and dark fallbacks.
 */
package io.brilavio.ui.paths

import com.intellij.icons.AllIcons
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.UIUtil
import java.awt.Font
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

class DependencyPathTreeRenderer : ColoredTreeCellRenderer() {
    override fun customizeCellRenderer(
        tree: JTree,
        value: Any?,
        selected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean,
    ) {
        // One renderer component draws every row, so the icon and tooltip are reset first;
        // otherwise a row would keep values left over from the previous row.
        icon = null
        toolTipText = null
        val node = value as? DefaultMutableTreeNode
        val item = node?.userObject as? DependencyPathTreeItem
        if (item != null) {
            icon = when {
                item.warning -> AllIcons.General.Warning
                item.projectPath != null -> AllIcons.Nodes.Package
                else -> AllIcons.Nodes.Folder
            }
            // On a selected row, the target and warning colours collapse to the selection
            // foreground so the text stays readable against the highlight.
            val selectedForeground = if (selected) UIUtil.getTreeSelectionForeground(hasFocus) else tree.foreground
            val targetForeground = if (selected) selectedForeground else TARGET_FOREGROUND
            val warningForeground = if (selected) selectedForeground else WARNING_FOREGROUND
            if (item.route.isNotEmpty()) {
                item.route.forEachIndexed { index, packageName ->
                    if (index > 0) append(" → ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
                    append(
                        packageName,
                        when (index) {
                            // The first name is bold in the normal foreground and the last is bold
                            // in the target colour. In a one-element route, index 0 matches the
                            // first branch, so that name is not drawn in the target colour.
                            0 -> SimpleTextAttributes(Font.BOLD, selectedForeground)
                            item.route.lastIndex -> SimpleTextAttributes(Font.BOLD, targetForeground)
                            else -> SimpleTextAttributes(Font.PLAIN, selectedForeground)
                        },
                    )
                }
                item.routeMetadata?.let { routeMetadata ->
                    val metadataStyle = when {
                        // Metadata on an inferred route uses the warning colour; all other
                        // metadata stays grey.
                        item.inferred -> SimpleTextAttributes(Font.PLAIN, warningForeground)
                        else -> SimpleTextAttributes.GRAYED_ATTRIBUTES
                    }
                    append(" · $routeMetadata", metadataStyle)
                }
            } else {
                val labelColor = when {
                    item.warning -> warningForeground
                    item.versionRole == DependencyPathVersionRole.TARGET_PACKAGE -> targetForeground
                    else -> selectedForeground
                }
                val labelStyle = when {
                    // Only intermediate labels without a warning use the regular weight; source,
                    // target and warning labels are bold.
                    item.warning || item.versionRole != DependencyPathVersionRole.INTERMEDIATE -> Font.BOLD
                    else -> Font.PLAIN
                }
                append(item.label, SimpleTextAttributes(labelStyle, labelColor))
            }
            // This runs after both kinds of row, so a route row can still show a version, a kind
            // and a branch.
            item.version?.let { version ->
                val attributes = when (item.versionRole) {
                    DependencyPathVersionRole.SOURCE_PROJECT -> SimpleTextAttributes.GRAYED_ATTRIBUTES
                    DependencyPathVersionRole.TARGET_PACKAGE -> SimpleTextAttributes(Font.BOLD, targetForeground)
                    DependencyPathVersionRole.INTERMEDIATE -> SimpleTextAttributes.REGULAR_ATTRIBUTES
                }
                append("  $version", attributes)
            }
            item.dependencyKind?.let { append("  $it", SimpleTextAttributes.GRAYED_ATTRIBUTES) }
            item.branch?.let {
                append(
                    "  ⎇ $it",
                    SimpleTextAttributes(Font.ITALIC, UIUtil.getContextHelpForeground()),
                )
            }
            // An explicit tooltip wins. Otherwise the project path has & and < escaped before it
            // is wrapped in html, so its characters are not read as markup.
            toolTipText = item.toolTip ?: item.projectPath?.toString()?.let { path ->
                "<html>" + path.replace("&", "&amp;").replace("<", "&lt;") + "</html>"
            }
        } else {
            // A node without an item falls back to its user object's text, and a null user object
            // gives an empty row.
            append(node?.userObject?.toString().orEmpty(), SimpleTextAttributes.REGULAR_ATTRIBUTES)
        }
    }

    private companion object {
        val TARGET_FOREGROUND = JBColor.namedColor("Link.activeForeground", JBColor(0x2f65ca, 0x589df6))
        val WARNING_FOREGROUND = JBColor.namedColor("Label.warningForeground", JBColor(0xb36b00, 0xe8a34a))
    }
}
