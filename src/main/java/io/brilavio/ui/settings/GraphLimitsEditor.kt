/*
 * Builds a four-row form of right-aligned text fields for graph limits (paths, cycles, depth and
 * traversal steps) and tracks whether any of them has been typed in. The constructor lays the rows
 * out in a transparent GridBag panel, exposed as component, and attaches one shared document
 * listener to all four fields. setValues loads numbers and clears the edited flag. values returns
 * the raw field text without parsing it, and markSaved clears the flag once the caller has stored
 * the values.
 */
package io.brilavio.ui.settings

import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI
import io.brilavio.BrilaVioBundle
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** Groups related graph limits without adding a nested border around the controls. */
internal class GraphLimitsEditor {
    private val maxPathsField = limitField()
    private val maxCyclesField = limitField()
    private val maxDepthField = limitField()
    private val maxTraversalStepsField = limitField()

    /**
     * Set by any document change in the four fields and cleared only by setValues and markSaved,
     * so it means "changed since the last load or save".
     */
    var isEdited: Boolean = false
        private set

    val component: JComponent

    init {
        val subPanel =
            JPanel(GridBagLayout()).apply {
                isOpaque = false
            }

        addLimitRow(
            subPanel,
            row = 0,
            title = BrilaVioBundle.message("settings.graph.max.paths"),
            description = BrilaVioBundle.message("settings.graph.max.paths.comment"),
            field = maxPathsField
        )
        addLimitRow(
            subPanel,
            row = 1,
            title = BrilaVioBundle.message("settings.graph.max.cycles"),
            description = BrilaVioBundle.message("settings.graph.max.cycles.comment"),
            field = maxCyclesField
        )
        addLimitRow(
            subPanel,
            row = 2,
            title = BrilaVioBundle.message("settings.graph.max.depth"),
            description = BrilaVioBundle.message("settings.graph.max.depth.comment"),
            field = maxDepthField
        )
        addLimitRow(
            subPanel,
            row = 3,
            title = BrilaVioBundle.message("settings.graph.max.steps"),
            description = BrilaVioBundle.message("settings.graph.max.steps.comment"),
            field = maxTraversalStepsField
        )

        component = subPanel

        // One listener instance serves all four fields; every insert, remove or attribute change
        // sets the flag, whether the change comes from the user or from code.
        val documentListener =
            object : DocumentListener {
                override fun insertUpdate(event: DocumentEvent) = markEdited()
                override fun removeUpdate(event: DocumentEvent) = markEdited()
                override fun changedUpdate(event: DocumentEvent) = markEdited()

                private fun markEdited() {
                    isEdited = true
                }
            }
        fields().forEach { field -> field.document.addDocumentListener(documentListener) }
    }

    /**
     * Returns the text exactly as typed, so empty or non-numeric input reaches the caller
     * unchanged and has to be validated there.
     */
    fun values(): GraphLimitTexts =
        GraphLimitTexts(
            maxPaths = maxPathsField.text,
            maxCycles = maxCyclesField.text,
            maxDepth = maxDepthField.text,
            maxTraversalSteps = maxTraversalStepsField.text
        )

    fun setValues(
        maxPaths: Int,
        maxCycles: Int,
        maxDepth: Int,
        maxTraversalSteps: Int
    ) {
        maxPathsField.text = maxPaths.toString()
        maxCyclesField.text = maxCycles.toString()
        maxDepthField.text = maxDepth.toString()
        maxTraversalStepsField.text = maxTraversalSteps.toString()
        // Assigning text above fires the document listener, which sets isEdited; clearing it
        // afterwards is what makes a freshly loaded form count as unedited, so this line has to
        // stay after the assignments.
        isEdited = false
    }

    fun markSaved() {
        isEdited = false
    }

    private fun fields(): List<JBTextField> =
        listOf(maxPathsField, maxCyclesField, maxDepthField, maxTraversalStepsField)

    private fun addLimitRow(
        panel: JPanel,
        row: Int,
        title: String,
        description: String,
        field: JBTextField
    ) {
        // Setting preferred, minimum and maximum size to the same width (90 times the IDE scale
        // factor) stops GridBagLayout from stretching or collapsing the field, while the height
        // stays the field's own.
        field.preferredSize = Dimension(JBUI.scale(LIMIT_FIELD_WIDTH), field.preferredSize.height)
        field.minimumSize = field.preferredSize
        field.maximumSize = field.preferredSize
        field.toolTipText = description

        val label =
            JBLabel(title).apply {
                toolTipText = description
            }

        panel.add(
            label,
            GridBagConstraints().apply {
                gridx = 0
                gridy = row
                anchor = GridBagConstraints.WEST
                // Row 3 is the last of the four rows, so it gets no bottom gap; the other rows
                // leave 8 below, and every label keeps 16 to its right.
                insets = JBUI.insets(0, 0, if (row == 3) 0 else 8, 16)
            }
        )
        panel.add(
            field,
            GridBagConstraints().apply {
                gridx = 1
                gridy = row
                anchor = GridBagConstraints.WEST
                insets = JBUI.insetsBottom(if (row == 3) 0 else 8)
            }
        )
        // An empty transparent filler in column 2 takes all extra horizontal width through weightx
        // 1.0, which keeps labels and fields packed to the left.
        panel.add(
            JPanel().apply { isOpaque = false },
            GridBagConstraints().apply {
                gridx = 2
                gridy = row
                weightx = 1.0
                fill = GridBagConstraints.HORIZONTAL
            }
        )
    }

    private companion object {
        private const val LIMIT_FIELD_WIDTH = 90

        fun limitField(): JBTextField =
            JBTextField().apply {
                horizontalAlignment = SwingConstants.RIGHT
            }
    }
}
