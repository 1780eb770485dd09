/*
 * Modal dialog for picking the projects of a recursive publication, built around
 * RecursivePublicationProjectsPanel. The dialog cannot be accepted while doValidate reports that
 * no project is checked, and the error points at the list.
 */
package io.brilavio.ui.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import io.brilavio.BrilaVioBundle
import io.brilavio.model.DependencyMatch
import io.brilavio.ui.components.TextContextMenu
import java.nio.file.Path
import javax.swing.JComponent

internal class RecursivePublicationProjectsDialog(
    project: Project,
    projects: List<DependencyMatch>,
    selectedPaths: Set<Path>
) : DialogWrapper(project) {
    private val chooser = RecursivePublicationProjectsPanel(projects, selectedPaths)
    /**
     * Reads from the panel on each access, which first saves the current checkbox state.
     */
    val selectedProjects: List<DependencyMatch> get() = chooser.selectedProjects

    init {
        title = BrilaVioBundle.message("publish.recursive.choose.title")
        setOKButtonText(BrilaVioBundle.message("publish.recursive.choose.continue"))
        // Title and OK text are set before init() builds the dialog, and the context menus are
        // added after it, once the components exist.
        init()
        TextContextMenu.installRecursively(rootPane)
    }

    override fun createCenterPanel(): JComponent = chooser
    override fun getPreferredFocusedComponent(): JComponent = chooser.search.textEditor
    override fun doValidate(): ValidationInfo? {
        if (selectedProjects.isNotEmpty()) return null
        return ValidationInfo(BrilaVioBundle.message("publish.recursive.choose.required"), chooser.list)
    }
}
