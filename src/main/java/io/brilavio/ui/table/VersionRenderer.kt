/*
 * Renders the version column through one reused DependencyVersionLabel. Each call passes the row's
 * item together with the postfix regex, search query and display mode, all read from their
 * providers at render time.
 */
package io.brilavio.ui.table

import com.intellij.util.ui.JBUI
import io.brilavio.configuration.VersionDisplayMode
import io.brilavio.ui.DependencyResultsTableModel
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

/**
 * The default regex matches from the first "-" or "+" to the end, so "1.2.3-beta" captures "beta".
 */
internal class VersionRenderer(
    private val postfixRegexProvider: () -> String = { DependencyVersionPresentation.DEFAULT_POSTFIX_REGEX },
    private val searchQueryProvider: () -> String = { "" },
    private val versionDisplayModeProvider: () -> VersionDisplayMode = { VersionDisplayMode.SEMVER_AND_TAG },
) : JPanel(BorderLayout()), TableCellRenderer {
    private val content = DependencyVersionLabel().apply {
        border = JBUI.Borders.emptyLeft(6)
    }

    init {
        isOpaque = true
        add(content, BorderLayout.CENTER)
    }

    override fun getTableCellRendererComponent(
        table: JTable,
        value: Any?,
        isSelected: Boolean,
        hasFocus: Boolean,
        row: Int,
        column: Int,
    ): Component {
        val model = table.model as DependencyResultsTableModel
        val item = model.getItem(table.convertRowIndexToModel(row))
        content.render(
            item = item,
            postfixRegex = postfixRegexProvider(),
            searchQuery = searchQueryProvider(),
            mode = versionDisplayModeProvider(),
        )
        // The tooltip is copied after rendering because the table asks the returned panel, not the
        // inner label, for it.
        toolTipText = content.toolTipText
        // Only the background follows selection. Text colours are left to the content label.
        background = if (isSelected) table.selectionBackground else table.background
        return this
    }
}
