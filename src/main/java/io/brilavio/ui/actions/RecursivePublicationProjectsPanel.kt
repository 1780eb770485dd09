/*
 * Checkable, searchable list of projects whose checked state survives filtering. Checked projects
 * are stored as a set of paths, while visibleProjects holds the rows shown, in order, so a row
 * index maps back to its project. Each search edit triggers rebuild, which saves the checks of the
 * rows shown, filters, refills the list and reapplies the checks. selectedProjects saves the
 * checks the same way, then returns the checked projects in input order.
 */
package io.brilavio.ui.actions

import com.intellij.ui.CheckBoxList
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import io.brilavio.BrilaVioBundle
import io.brilavio.model.DependencyMatch
import io.brilavio.model.MatchType
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.nio.file.Path
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

@Suppress("UnstableApiUsage")
internal class RecursivePublicationProjectsPanel(
    projects: List<DependencyMatch>,
    selectedPaths: Set<Path>
) : JPanel(BorderLayout(0, JBUI.scale(8))) {
    /**
     * Keeps the first match for each path, because checked state is stored by path and duplicates
     * could not be checked on their own.
     */
    private val projects = projects.distinctBy(DependencyMatch::projectPath)
    /**
     * Copied, so toggling never changes the caller's set. Paths with no matching project are never
     * returned.
     */
    private val selection = selectedPaths.toMutableSet()
    /**
     * Must stay in step with the list rows. It starts empty, so the first rememberSelection in
     * rebuild changes nothing.
     */
    private var visibleProjects: List<DependencyMatch> = emptyList()
    val search = SearchTextField(false)
    val list = CheckBoxList<DependencyMatch>()

    val selectedProjects: List<DependencyMatch>
        get() {
            rememberSelection()
            // Order follows the project list, not the order of clicks.
            return projects.filter { it.projectPath in selection }
        }

    init {
        // Each row is at least 32 scaled pixels high, or the font height plus 14 if that is
        // taller: a font 16 high gives 30, so rows are 32.
        list.fixedCellHeight = maxOf(JBUI.scale(32), list.getFontMetrics(list.font).height + JBUI.scale(14))
        // The original renderer is saved before it is replaced, so the new lambda calls it rather
        // than itself.
        val nativeRenderer = list.cellRenderer
        list.setCellRenderer { view, checkbox, index, selected, focused ->
            val rendered = nativeRenderer.getListCellRendererComponent(view, checkbox, index, selected, focused)
            // Relies on visibleProjects matching the rows by index. Rows with NOT_FOUND matches
            // are greyed unless selected.
            val muted = visibleProjects.getOrNull(index)?.matchType == MatchType.NOT_FOUND
            val foreground = when {
                selected -> view.selectionForeground
                muted -> UIUtil.getContextHelpForeground()
                else -> view.foreground
            }
            styleProjectRow(rendered, foreground)
            JPanel(BorderLayout()).apply {
                // Row padding goes on the wrapper, outside the checkbox.
                border = JBUI.Borders.empty(5, 8)
                // The wrapper takes the row's background, so the selection highlight also covers
                // the padding.
                this.background = rendered.background
                add(rendered, BorderLayout.CENTER)
            }
        }

        search.textEditor.emptyText.text = BrilaVioBundle.message("publish.recursive.choose.search")
        val header = JPanel(BorderLayout(0, JBUI.scale(8)))
        header.add(JBLabel(BrilaVioBundle.message("publish.recursive.choose.hint")), BorderLayout.NORTH)
        header.add(search, BorderLayout.CENTER)
        add(header, BorderLayout.NORTH)

        add(JBScrollPane(list).apply { preferredSize = Dimension(JBUI.scale(600), JBUI.scale(320)) }, BorderLayout.CENTER)
        // Fills the list once before the listener exists. After that, every insert, remove or
        // change in the search text rebuilds it.
        rebuild()
        search.textEditor.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(event: DocumentEvent) = rebuild()
            override fun removeUpdate(event: DocumentEvent) = rebuild()
            override fun changedUpdate(event: DocumentEvent) = rebuild()
        })
    }

    private fun styleProjectRow(component: Component, foreground: Color) {
        if (component is JCheckBox || component is JLabel) (component as JComponent).foreground = foreground
        if (component is JCheckBox) component.iconTextGap = JBUI.scale(8)
        // Recurses so labels nested inside the rendered component also get the colour.
        if (component is Container) component.components.forEach { styleProjectRow(it, foreground) }
    }

    private fun rememberSelection() {
        // Only rows now shown are recorded, so projects hidden by the filter keep the state they
        // had.
        visibleProjects.forEachIndexed { index, project ->
            if (list.isItemSelected(index)) selection.add(project.projectPath) else selection.remove(project.projectPath)
        }
    }

    private fun rebuild() {
        rememberSelection()
        // A blank query matches every project, since every string contains the empty string.
        val query = search.text.trim()
        visibleProjects = projects.filter { it.projectName.contains(query, ignoreCase = true) || it.projectPath.toString().contains(query, ignoreCase = true) }
        list.setItems(visibleProjects) { "${it.projectName} — ${it.projectPath}" }
        // setItems replaces the rows, so each row's check is reapplied from the saved selection.
        visibleProjects.forEach { list.setItemSelected(it, it.projectPath in selection) }
    }
}
