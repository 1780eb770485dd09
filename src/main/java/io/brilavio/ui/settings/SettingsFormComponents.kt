/*
 * Helpers that fill a two-column GridBag settings panel with labelled controls that have a comment
 * beneath them, and with titled sections that span both columns. Each logical row takes two grid
 * rows, row * 2 and row * 2 + 1, so both helpers can be mixed on one panel as long as each call
 * gets its own row number. Comment text comes from createComment, which wraps long text.
 */
package io.brilavio.ui.settings

import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridBagConstraints
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * Adds a setting with a label in the left column and its control in the right column.
 *
 * Explanatory text is placed below the control it describes.
 */
internal fun JPanel.addSettingRow(
    row: Int,
    label: String,
    component: JComponent,
    comment: String,
    fillRemainingHeight: Boolean = false
) {
    // For example, row 2 puts the label and control on grid row 4 and the comment on grid row 5.
    val gridRow = row * 2
    val commentRow = gridRow + 1
    val leadingLabel = JBLabel(label)
    add(
        leadingLabel,
        GridBagConstraints().apply {
            gridx = 0
            gridy = gridRow
            weightx = 0.0
            weighty = 0.0
            fill = GridBagConstraints.NONE
            // Anchored top-right with a top inset of 4, so the label lines up with the top of a
            // tall control and sits against it across the 12 gap.
            anchor = GridBagConstraints.NORTHEAST
            insets = JBUI.insets(4, 0, 0, 12)
        }
    )
    add(
        component,
        GridBagConstraints().apply {
            gridx = 1
            gridy = gridRow
            weightx = 1.0
            // With fillRemainingHeight, the control absorbs leftover vertical space and its
            // comment drops the 12 bottom gap, so the flag suits only the last row.
            weighty = if (fillRemainingHeight) 1.0 else 0.0
            fill = if (fillRemainingHeight) GridBagConstraints.BOTH else GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.NORTHWEST
        }
    )
    add(
        createComment(comment),
        GridBagConstraints().apply {
            gridx = 1
            gridy = commentRow
            weightx = 1.0
            weighty = 0.0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.NORTHWEST
            insets = JBUI.insets(3, 0, if (fillRemainingHeight) 0 else 12, 0)
        }
    )
}

/** Adds a titled section whose body spans the full settings column. */
internal fun JPanel.addSettingsSection(
    row: Int,
    title: String,
    component: JComponent,
    comment: String,
    fillRemainingHeight: Boolean = false
) {
    val headerRow = row * 2
    // A trailing colon is stripped from the title, so "Limits:" becomes "Limits".
    add(
        TitledSeparator(title.removeSuffix(":")),
        GridBagConstraints().apply {
            gridx = 0
            gridy = headerRow
            gridwidth = 2
            weightx = 1.0
            fill = GridBagConstraints.HORIZONTAL
            insets = JBUI.insets(4, 0, 4, 0)
        }
    )
    val content =
        JPanel(BorderLayout(0, JBUI.scale(8))).apply {
            isOpaque = false
            add(createComment(comment), BorderLayout.NORTH)
            add(component, BorderLayout.CENTER)
        }
    add(
        content,
        GridBagConstraints().apply {
            gridx = 0
            gridy = headerRow + 1
            gridwidth = 2
            weightx = 1.0
            weighty = if (fillRemainingHeight) 1.0 else 0.0
            fill = if (fillRemainingHeight) GridBagConstraints.BOTH else GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.NORTHWEST
            // The body is indented 12 from the left under the separator, with the comment above
            // the component and a scaled gap of 8 between them.
            insets = JBUI.insets(0, 12, 12, 0)
        }
    )
}

internal fun createComment(text: String): JBLabel =
    NonSelectableWrappingLabel(text).apply {
        // Styled as small, transparent, borderless context-help text.
        foreground = UIUtil.getContextHelpForeground()
        font = UIUtil.getLabelFont(UIUtil.FontSize.SMALL)
        border = JBUI.Borders.empty()
        isOpaque = false
        minimumSize = Dimension(0, 0)
        // Keep short comments at the top instead of centering them vertically.
        verticalAlignment = SwingConstants.TOP
    }
