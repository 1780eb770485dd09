/*
 * Builds a checkbox form for a consumer filter, with one box per ConsumerDependencyRelation entry
 * and one per ConsumerTypeFilter.ALL_SECTIONS entry, each pre-checked from the initial filter.
 * Nothing is reported until Apply is pressed; Apply builds a new ConsumerTypeFilter from the
 * checked keys and passes it to onApply. The "all" button only checks every box and does not
 * apply.
 */
package io.brilavio.ui.components

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import io.brilavio.BrilaVioBundle
import io.brilavio.ui.state.ConsumerDependencyRelation
import io.brilavio.ui.state.ConsumerTypeFilter
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GridLayout
import javax.swing.JButton
import javax.swing.JPanel

/** Checkbox panel; [onApply] receives the selected types. */
internal class ConsumerTypeFilterPanel(initial: ConsumerTypeFilter) : JPanel(BorderLayout(0, JBUI.scale(8))) {
    /**
     * associateWith keeps the order of the entries, so the boxes appear in declaration order,
     * labelled by the keys "consumer.filter.<key>".
     */
    val relationBoxes = ConsumerDependencyRelation.entries.associateWith { relation ->
        JBCheckBox(BrilaVioBundle.message("consumer.filter.${relation.key}"), relation in initial.relations)
    }
    /**
     * Section names are used as checkbox labels directly, without bundle lookup.
     */
    val sectionBoxes = ConsumerTypeFilter.ALL_SECTIONS.associateWith { section ->
        JBCheckBox(section, section in initial.sections)
    }
    /**
     * The default does nothing, so Apply has no effect until the caller assigns a handler.
     */
    var onApply: (ConsumerTypeFilter) -> Unit = {}

    init {
        border = JBUI.Borders.empty(10)
        // Zero rows makes the grid a single column that grows with each added component.
        val content = JPanel(GridLayout(0, 1, 0, JBUI.scale(4)))
        content.add(JBLabel(BrilaVioBundle.message("consumer.filter.reachability")))
        relationBoxes.values.forEach(content::add)
        content.add(JBLabel(BrilaVioBundle.message("consumer.filter.sections")))
        sectionBoxes.values.forEach(content::add)
        add(content, BorderLayout.CENTER)
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
        buttons.add(JButton(BrilaVioBundle.message("consumer.filter.all")).apply { addActionListener { (relationBoxes.values + sectionBoxes.values).forEach { it.isSelected = true } } })
        // Unchecked groups become empty sets; for example, with one relation checked and no
        // sections, the filter holds that relation and an empty section set.
        buttons.add(JButton(BrilaVioBundle.message("action.apply")).apply { addActionListener { onApply(ConsumerTypeFilter(relationBoxes.filterValues { it.isSelected }.keys.toSet(), sectionBoxes.filterValues { it.isSelected }.keys.toSet())) } })
        add(buttons, BorderLayout.SOUTH)
    }
}
