/*
 * Renders the branch cell of the results table. One panel is reused for every cell, so each call
 * resets the text, icon, tooltip and colours before returning the same instance. The row's item
 * comes from the model after mapping the view row through sorting. Text style picks, in order, a
 * search-match highlight, grey for NOT_FOUND, or regular. A dirty-state icon, a worktree suffix
 * and a tooltip are added on top, and the dirty tooltip takes precedence over the worktree one.
 */
package io.brilavio.ui.table

import com.intellij.ui.JBColor
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.JBUI
import io.brilavio.BrilaVioBundle
import io.brilavio.model.MatchType
import io.brilavio.ui.DependencyResultsTableModel
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

/**
 * The query provider is called on every paint, so the highlight follows the current search text
 * without rebuilding the renderer.
 */
internal class BranchRenderer(private val searchQueryProvider: () -> String) : JPanel(BorderLayout()), TableCellRenderer {
    /**
     * The inner component is transparent, so the panel's own background, set per call, shows
     * through under the text and icon.
     */
    private val content = SimpleColoredComponent().apply {
        isOpaque = false
        isIconOpaque = false
        isTransparentIconBackground = true
        border = JBUI.Borders.emptyLeft(6)
    }
    init {
        isOpaque = true
        add(content, BorderLayout.CENTER)
    }

    override fun getTableCellRendererComponent(table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
        // Clearing is required because the component is shared across cells; without it, fragments
        // from the previous cell would pile up.
        content.clear()
        // The view row is converted to a model row so sorted or filtered tables read the right
        // item; the cast fails if the table holds any other model type.
        val item = (table.model as DependencyResultsTableModel).getItem(table.convertRowIndexToModel(row))
        val query = searchQueryProvider().trim()
        // A query that is blank after trimming never highlights; for example "  feat " becomes
        // "feat" and matches branch "Feature/x" because case is ignored.
        val highlight = query.isNotEmpty() && item.branch.contains(query, ignoreCase = true)
        val attributes = when {
            highlight -> SimpleTextAttributes(SimpleTextAttributes.STYLE_SEARCH_MATCH, null)
            item.matchType == MatchType.NOT_FOUND -> SimpleTextAttributes.GRAYED_ATTRIBUTES
            else -> SimpleTextAttributes.REGULAR_ATTRIBUTES
        }
        content.foreground = if (isSelected) table.selectionForeground else table.foreground
        content.append(item.branch, attributes)
        // The icon is set to null when the item is not dirty, so an icon from an earlier dirty row
        // does not carry over.
        content.icon = if (item.isDirty) DependencySourceIcon(BrilaVioBundle.message("branch.dirty.label"), JBColor(0x9A6A12, 0xD2A84A)) else null
        if (item.isLinkedWorktree) {
            content.append(" · ${BrilaVioBundle.message("git.worktree.label")}", SimpleTextAttributes.GRAYED_ATTRIBUTES)
        }
        // Consumer rows get no worktree tooltip
        val worktreeTooltip = if (item.consumerDependency != null) null else item.worktreeRoot?.let { root ->
            "<html>${BrilaVioBundle.message("git.worktree.tooltip", root.toString(), item.branch).replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>")}</html>"
        }
        // A dirty item always shows the dirty tooltip, hiding any worktree tooltip built above.
        toolTipText = if (item.isDirty) BrilaVioBundle.message("branch.dirty.tooltip") else worktreeTooltip
        background = if (isSelected) table.selectionBackground else table.background
        return this
    }
}
