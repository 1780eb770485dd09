/*
 * Renders the project column of the dependency results table with one reused panel: an open icon
 * on the left, and a name line stacked over a subtitle line in the centre. Each call finds the
 * row's model item, clears both text components and fills them again, so text from one row never
 * carries over to the next. The name line gets a warning icon and a cycle tooltip when cycles
 * exist, plus a count of paths. The subtitle shows either the consumer relationship or the project
 * path. Hover state comes from table client properties keyed by row and column.
 */
package io.brilavio.ui.table

import com.intellij.icons.AllIcons
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import io.brilavio.BrilaVioBundle
import io.brilavio.model.MatchType
import io.brilavio.ui.DependencyResultsTableModel
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.TableCellRenderer

/**
 * The search query is read through searchQueryProvider on every render, so highlighting follows
 * the current query without building a new renderer.
 */
internal class ProjectRenderer(
    private val searchQueryProvider: () -> String,
) : JPanel(BorderLayout(JBUI.scale(6), 0)), TableCellRenderer {

    /**
     * A zero minimum size lets the vertical BoxLayout shrink the label below its text width when
     * the column is narrow.
     */
    private val nameLabel = SimpleColoredComponent().apply {
        minimumSize = Dimension(0, 0)
        isOpaque = false
    }

    private val pathLabel = SimpleColoredComponent().apply {
        minimumSize = Dimension(0, 0)
        font = UIUtil.getLabelFont(UIUtil.FontSize.SMALL)
        isOpaque = false
    }

    /**
     * Preferred, minimum and maximum are all the same scaled 24x24 size, so the icon keeps a fixed
     * square in the WEST slot.
     */
    private val openLabel = RoundedHoverLabel(AllIcons.Actions.MenuOpen).apply {
        toolTipText = BrilaVioBundle.message("table.action.open")
        horizontalAlignment = SwingConstants.CENTER
        preferredSize = Dimension(JBUI.scale(24), JBUI.scale(24))
        minimumSize = preferredSize
        maximumSize = preferredSize
    }

    init {
        isOpaque = true
        border = JBUI.Borders.empty(0, 6, 0, 6)
        add(openLabel, BorderLayout.WEST)
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(nameLabel)
            add(pathLabel)
        }, BorderLayout.CENTER)
    }

    override fun getTableCellRendererComponent(
        table: JTable,
        value: Any?,
        isSelected: Boolean,
        hasFocus: Boolean,
        row: Int,
        column: Int,
    ): Component {
        // The cast requires the table's model to be a DependencyResultsTableModel. The view row is
        // converted to a model index first, because after sorting the two can differ.
        val model = table.model as DependencyResultsTableModel
        val item = model.getItem(table.convertRowIndexToModel(row))
        // Both components are shared across all cells, so they must be cleared before each fill.
        nameLabel.clear()
        pathLabel.clear()
        val consumer = item.consumerDependency
        nameLabel.icon = if (item.impact.cycles.isEmpty()) null else AllIcons.General.Warning
        val cycleTooltip = if (item.impact.cycles.isEmpty()) {
            null
        } else {
            "<html>${
                BrilaVioBundle.message(
                    "dependency.cycle.tooltip",
                    item.impact.cycles.joinToString("<br>") { cycle -> cycle.packages.joinToString(" → ") },
                )
            }</html>"
        }
        // Only rows without consumer info get the cycle tooltip. It is also set on nameLabel
        // because that child component answers tooltip requests over its own area.
        toolTipText = if (consumer != null) null else cycleTooltip
        nameLabel.toolTipText = toolTipText
        // The selection colour takes priority over the dimmed colour for NOT_FOUND items.
        val nameForeground = when {
            isSelected -> table.selectionForeground
            item.matchType == MatchType.NOT_FOUND -> UIUtil.getContextHelpForeground()
            else -> table.foreground
        }
        appendSearchHighlighted(nameLabel, item.projectName, searchQueryProvider(), nameForeground, false)
        // With three chains, this appends " · " and the bundle's count message for 3 in grayed
        // text.
        if (item.impact.chains.isNotEmpty()) {
            nameLabel.append(
                " · ${BrilaVioBundle.message("dependency.paths.count", item.impact.chains.size)}",
                SimpleTextAttributes.GRAYED_ATTRIBUTES,
            )
        }
        // For direct consumers, the subtitle is the sections joined by ", ". For transitive ones
        // it is the first three parents, with " …" added when there are more: five parents give
        // "a, b, c …".
        val subtitle = consumer?.let { info ->
            val relationship = if (info.direct) {
                info.sections.joinToString()
            } else {
                val parents = consumerRelations(info).first
                BrilaVioBundle.message(
                    "consumer.transitive.via",
                    parents.take(3).joinToString() + if (parents.size > 3) " …" else "",
                )
            }
            val query = searchQueryProvider().trim()
            // Sections, local project paths and branches are added only when they contain the
            // trimmed query, ignoring case, and do not already appear in the relationship text. An
            // empty query adds nothing. Empty strings are then dropped and the rest joined with "
            // · ".
            val searchDetails = (info.sections + info.localProjects.flatMap { listOf(it.path.toString(), it.branch) })
                .filter { value -> query.isNotEmpty() && value.contains(query, ignoreCase = true) && relationship.contains(value).not() }
            (listOf(relationship) + searchDetails)
                .filter(String::isNotEmpty)
                .joinToString(" · ")
        } ?: item.projectPath.toString()
        appendSearchHighlighted(
            pathLabel,
            subtitle,
            searchQueryProvider(),
            if (isSelected) table.selectionForeground else UIUtil.getContextHelpForeground(),
            false,
        )
        // The open icon is hidden only for consumer rows that have no local projects.
        openLabel.isVisible = consumer == null || consumer.localProjects.isNotEmpty()
        // The icon counts as hovered only when all three client properties match this exact cell.
        val isIconHovered = table.getClientProperty(HOVER_ROW_PROPERTY) == row &&
            table.getClientProperty(HOVER_COLUMN_PROPERTY) == column &&
            table.getClientProperty(HOVER_PATH_OPEN_PROPERTY) == true

        background = if (isSelected) table.selectionBackground else table.background
        foreground = if (isSelected) table.selectionForeground else table.foreground
        openLabel.isHovered = isIconHovered
        return this
    }
}
