/*
 * Builds and shows a popup legend that explains the icons used for dependency sources. In consumer
 * mode the rows come from every ConsumerDependencySection, followed by fixed rows for transitive
 * dependencies and resolution. Otherwise there is one row per listed MatchType. Each row places an
 * icon beside a bold title and a description in a two-column GridBagLayout, and the popup opens
 * under the given component.
 */
package io.brilavio.ui.components

import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import io.brilavio.BrilaVioBundle
import io.brilavio.model.MatchType
import io.brilavio.ui.table.ConsumerDependencySection
import io.brilavio.ui.table.consumerResolutionIcon
import io.brilavio.ui.table.dependencySourceIcon
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

fun showDependencySourceLegend(source: JComponent, consumerMode: Boolean) {
    // Section rows keep the declaration order of the entries; the two fixed rows always come last.
    val entries = if (consumerMode) {
        ConsumerDependencySection.entries.map { section ->
            Triple(
                section.icon(),
                section.title,
                section.description,
            )
        } + listOf(
            Triple(
                dependencySourceIcon(MatchType.TRANSITIVE),
                BrilaVioBundle.message("consumer.transitive.title"),
                BrilaVioBundle.message("consumer.transitive.legend"),
            ),
            Triple(
                consumerResolutionIcon(),
                BrilaVioBundle.message("consumer.resolution.title"),
                BrilaVioBundle.message("consumer.resolution.legend"),
            )
        )
    } else {
        // Each key fills in the bundle key names; for example, LOCKFILE_ONLY gives
        // "dependency.source.legend.lockfile.title" and its ".description" pair.
        listOf(
            MatchType.DIRECT to "direct",
            MatchType.LINKED to "linked",
            MatchType.TRANSITIVE to "transitive",
            MatchType.LOCKFILE_ONLY to "lockfile",
            MatchType.PROVIDER to "provider",
        ).map { (type, key) ->
            Triple(
                dependencySourceIcon(type),
                BrilaVioBundle.message("dependency.source.legend.$key.title"),
                BrilaVioBundle.message("dependency.source.legend.$key.description"),
            )
        }
    }

    val legend = JPanel(GridBagLayout()).apply {
        border = JBUI.Borders.empty(12, 14)
        background = UIUtil.getPanelBackground()

        // Local helper that adds one icon column cell and one text column cell to the same grid
        // row.
        fun addRow(icon: Icon, title: String, description: String, row: Int, bottomGap: Int) {
            val iconLabel = JBLabel(icon).apply {
                verticalAlignment = SwingConstants.TOP
                // The top inset of 2 moves the icon down to line up with the first text line.
                border = JBUI.Borders.emptyTop(2)
            }
            add(
                iconLabel,
                GridBagConstraints().apply {
                    gridx = 0
                    gridy = row
                    anchor = GridBagConstraints.NORTHWEST
                    // The right inset of 10 separates the icon from its text.
                    insets = JBUI.insets(0, 0, bottomGap, 10)
                },
            )

            // Title and description go into the HTML without escaping, so any markup in bundle
            // text is rendered.
            val text = JBLabel(
                "<html><b>$title</b><br>$description</html>",
            ).apply {
                verticalAlignment = SwingConstants.TOP
            }
            add(
                text,
                GridBagConstraints().apply {
                    gridx = 1
                    gridy = row
                    // Only the text column takes extra width, so the icon column stays as narrow
                    // as its icon.
                    weightx = 1.0
                    fill = GridBagConstraints.HORIZONTAL
                    anchor = GridBagConstraints.NORTHWEST
                    insets = JBUI.insetsBottom(bottomGap)
                },
            )
        }
        entries.forEachIndexed { index, entry ->
            val (icon, title, description) = entry

            addRow(
                icon = icon,
                title = title,
                description = description,
                row = index,
                bottomGap = if (index == entries.lastIndex) 0 else 10,
            )
        }
        // The note goes on the row after the last entry, spans both columns, and uses its own top
        // inset of 8 because the last row has no bottom gap.
        if (consumerMode) {
            add(
                JBLabel(BrilaVioBundle.message("consumer.section.multiple")),
                GridBagConstraints().apply {
                    gridx = 0
                    gridy = entries.size
                    gridwidth = 2
                    anchor = GridBagConstraints.WEST
                    insets = JBUI.insetsTop(8)
                },
            )
        }
    }

    // The popup never takes focus, and clicking outside it closes it.
    JBPopupFactory.getInstance()
        .createComponentPopupBuilder(legend, null)
        .setFocusable(false)
        .setRequestFocus(false)
        .setCancelOnClickOutside(true)
        .createPopup()
        .showUnderneathOf(source)
}
