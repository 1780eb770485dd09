/*
 * Shows a recursive publication plan for review and collects the user's choices before publishing
 * starts. The tree model reads the session and the shared gitStates map. It calls back into the
 * dialog to confirm exclusions and to refresh the plan. refreshPlan then repaints the table and
 * recomputes the Git buttons, the publication order and the validation message. doOKAction writes
 * the trimmed tag back to the session. After the dialog closes, callers read the chosen paths, the
 * dirty-checkout flag and the reviewed Git states through the public properties.
 */
package io.brilavio.ui.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.treeStructure.treetable.TreeTable
import com.intellij.util.ui.JBUI
import io.brilavio.BrilaVioBundle
import io.brilavio.configuration.NpmPublishTagSuggester
import io.brilavio.model.GitState
import io.brilavio.services.actions.RecursivePublicationPlanner
import io.brilavio.services.actions.RecursivePublicationSession
import io.brilavio.ui.components.SmallActionButton
import io.brilavio.ui.components.TextContextMenu
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Path
import java.util.LinkedHashSet
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.event.DocumentEvent
import javax.swing.table.AbstractTableModel
import javax.swing.tree.TreePath

/**
 * onManageGit gets the selected package and the button to anchor its UI on. onRefreshGit gets a
 * package plus a callback that delivers the new Git state, which this dialog stores before
 * refreshing the plan.
 */
internal class RecursivePublicationDialog(
    project: Project,
    private val session: RecursivePublicationSession,
    initialGitStates: Map<Path, GitState>,
    private val onManageGit: (RecursivePublicationPlanner.Package, JButton) -> Unit,
    private val onRefreshGit: (RecursivePublicationPlanner.Package, (GitState) -> Unit) -> Unit
) : DialogWrapper(project) {

    /**
     * A mutable copy shared with the tree model. Refresh callbacks write into it, so the model and
     * the labels see new Git states without rebuilding the model.
     */
    private val gitStates = initialGitStates.toMutableMap()
    /**
     * The model calls confirmExclusion before it excludes paths and refreshPlan after it changes
     * inclusion or versions.
     */
    private val treeModel = RecursivePublicationTreeModel(
        session, gitStates, ::confirmExclusion, ::refreshPlan
    )
    /**
     * These column widths are only starting values; fitColumnsToContents replaces them at the end
     * of setup.
     */
    private val packagesTable = TreeTable(treeModel).apply {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        autoResizeMode = JTable.AUTO_RESIZE_OFF
        setRootVisible(true)
        tree.showsRootHandles = true
        columnModel.getColumn(0).preferredWidth = JBUI.scale(260)
        columnModel.getColumn(1).preferredWidth = JBUI.scale(95)
        columnModel.getColumn(2).preferredWidth = JBUI.scale(90)
        columnModel.getColumn(3).preferredWidth = JBUI.scale(120)
        columnModel.getColumn(4).preferredWidth = JBUI.scale(150)
        columnModel.getColumn(5).preferredWidth = JBUI.scale(85)
        columnModel.getColumn(6).preferredWidth = JBUI.scale(110)
        // Inclusion cells get their own renderer and editor, so they draw and toggle the checkbox
        // instead of showing text.
        setDefaultRenderer(
            RecursivePublicationTreeModel.Inclusion::class.java,
            PublicationInclusionRenderer()
        )
        setDefaultEditor(
            RecursivePublicationTreeModel.Inclusion::class.java,
            PublicationInclusionEditor()
        )
        // The row count grows while expanding, so it is re-read on every step.
        var row = 0
        // Expanding a row inserts its children directly below it, so the loop reaches them next
        // and the whole tree ends up open. For example, a root with two children goes from 1 row
        // to 3 after expandRow(0).
        while (row < tree.rowCount) tree.expandRow(row++)
    }
    private val sourceBranchLabel = JBLabel()
    private val selectedPackageLabel = JBLabel()
    private val reviewLabel = JBLabel()
    private val fixInputButton = JButton("Go to required field")
    private val publicationOrder = JTextArea().apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        rows = 4
        accessibleContext.accessibleName = "Publication order"
    }
    private val tagField = JBTextField(session.tag)
    private val dirtyAcknowledged = JBCheckBox("Publish with dirty Git checkouts", false)
    private val gitButton = JButton("Git branches\u2026")
    private val copyTargetBranchButton = JButton("Copy target branch")
    private val refreshGitButton = JButton("Refresh Git status")
    private val helpButton = SmallActionButton(AllIcons.General.ContextHelp).apply {
        toolTipText = BrilaVioBundle.message("publish.recursive.help.tooltip")
        accessibleContext.accessibleName = toolTipText
        addActionListener { showPublicationHelp() }
    }

    /**
     * Recomputed on every read. The LinkedHashSet keeps the order that activePackages returns,
     * which is the order shown under publication order.
     */
    val activePaths: Set<Path> get() = session.activePackages().mapTo(LinkedHashSet()) { it.path }
    val acceptsDirty: Boolean get() = dirtyAcknowledged.isSelected
    /**
     * Returns a copy, so later refreshes inside the dialog do not change a map the caller already
     * holds.
     */
    val reviewedGitStates: Map<Path, GitState> get() = gitStates.toMap()

    init {
        title = "Recursive publication plan"
        // If any package already reached PUBLISHED in this session, the run is resumed rather than
        // started, and the button says so.
        setOKButtonText(
            if (session.phases.values.any { it == RecursivePublicationSession.Phase.PUBLISHED }) {
                "Continue publication"
            } else {
                "Start publication"
            }
        )
        // DialogWrapper.init builds the panels through createCenterPanel, so the text context menu
        // can only be installed on the components after this call.
        init()
        TextContextMenu.installRecursively(rootPane)
        // Selects the first row so the Git buttons have a package. This happens before the
        // listener is added; the later refreshPlan call updates the buttons.
        if (packagesTable.rowCount > 0) packagesTable.selectionModel.setSelectionInterval(0, 0)
        packagesTable.selectionModel.addListSelectionListener { updateGitButtons() }
        tagField.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(event: DocumentEvent) = updateReview()
        })
        dirtyAcknowledged.addActionListener { updateReview() }
        installPackageMenu()
        // The String renderer receives a lambda rather than a value, so every repaint reads the
        // current checkbox state when it marks problem cells.
        packagesTable.setDefaultRenderer(
            String::class.java,
            PublicationInputRenderer(treeModel) { acceptsDirty }
        )
        fixInputButton.addActionListener { focusRequiredInput() }
        // refreshPlan fills the labels and order text first, so fitColumnsToContents measures
        // cells in their current state.
        refreshPlan()
        fitColumnsToContents()

        gitButton.addActionListener {
            // Commits a version that is still being typed before a Git action. If the editor
            // rejects the value, it stays open and the action is abandoned.
            if (!commitEditor()) return@addActionListener
            selectedPackage()?.let { onManageGit(it, gitButton) }
        }
        copyTargetBranchButton.addActionListener {
            // The plan must contain a target package; first throws if none is marked isTarget.
            val targetPackage = session.plan.packages.first { it.isTarget }
            val branch = gitStates[targetPackage.path]?.branch.orEmpty()
            // An unknown or blank branch copies nothing; updateGitButtons also disables this
            // button in that case.
            if (branch.isNotBlank()) {
                CopyPasteManager.getInstance().setContents(StringSelection(branch))
            }
        }
        refreshGitButton.addActionListener {
            if (!commitEditor()) return@addActionListener
            // The refreshed state is stored under the package path, then refreshPlan redraws rows,
            // the source branch label and the review.
            selectedPackage()?.let { item ->
                onRefreshGit(item) { state ->
                    gitStates[item.path] = state
                    refreshPlan()
                }
            }
        }
    }

    /**
     * Top area holds the hint, help button, source branch and tag field. The middle holds the
     * table and Git actions for the selected row. The bottom holds the order, the dirty checkbox,
     * the review line and an optional omission warning.
     */
    override fun createCenterPanel(): JComponent = JPanel(BorderLayout(0, JBUI.scale(10))).apply {
        preferredSize = Dimension(JBUI.scale(1050), JBUI.scale(650))
        add(JPanel(BorderLayout(0, JBUI.scale(6))).apply {
            add(JPanel(BorderLayout(JBUI.scale(8), 0)).apply {
                add(
                    JBLabel("Source at the root; children use their parent package. Shared packages publish once and share versions and Git state."),
                    "Center"
                )
                add(helpButton, "East")
            }, "North")
            add(JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(6), 0)).apply {
                add(sourceBranchLabel)
                add(copyTargetBranchButton)
            }, "Center")
            add(JPanel(BorderLayout(JBUI.scale(8), 0)).apply {
                add(JBLabel("Publication tag"), "West")
                add(tagField, "Center")
            }, "South")
        }, "North")
        add(JPanel(BorderLayout(0, JBUI.scale(6))).apply {
            add(
                JBLabel("Check paths to include them; a mixed checkbox means only some paths are included. Double-click a future version to edit."),
                "North"
            )
            add(JBScrollPane(packagesTable), "Center")
            add(JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(6), 0)).apply {
                add(selectedPackageLabel)
                add(gitButton)
                add(refreshGitButton)
            }, "South")
        }, "Center")
        add(JPanel(BorderLayout(0, JBUI.scale(6))).apply {
            add(JPanel(BorderLayout(0, JBUI.scale(4))).apply {
                add(
                    JBLabel("Publication order \u2014 dependencies before consumers"),
                    "North"
                )
                add(JBScrollPane(publicationOrder), "Center")
            }, "North")
            add(JPanel(BorderLayout(0, JBUI.scale(4))).apply {
                add(dirtyAcknowledged, "North")
                add(JPanel(BorderLayout(JBUI.scale(8), 0)).apply {
                    add(reviewLabel, "Center")
                    add(fixInputButton, "East")
                }, "Center")
            }, "Center")
            // Shown only when paths were omitted or scanning was cut short. For example, 3 omitted
            // chains with incomplete false gives "3 paths excluded (...); only reliable manifest
            // paths can be published".
            val omittedChains = session.plan.omittedChains
            if (omittedChains > 0 || session.plan.incomplete) {
                add(
                    JBLabel(
                        "$omittedChains paths excluded (outside selection, inferred or lockfile-only); " +
                            if (session.plan.incomplete) {
                                "scan limits reached"
                            } else {
                                "only reliable manifest paths can be published"
                            }
                    ),
                    "South"
                )
            }
        }, "South")
    }

    /**
     * Each column gets the larger of its header width and its widest content, plus 20 scaled
     * pixels. Because auto resize is off, the width is assigned directly and not redistributed.
     */
    private fun fitColumnsToContents() {
        for (column in 0 until packagesTable.columnCount) {
            val tableColumn = packagesTable.columnModel.getColumn(column)
            val headerRenderer = tableColumn.headerRenderer
                ?: packagesTable.tableHeader.defaultRenderer
            // Row -1 asks the header renderer for a header cell rather than a body cell.
            var width = headerRenderer.getTableCellRendererComponent(
                packagesTable, tableColumn.headerValue, false, false, -1, column
            ).preferredSize.width
            // Column 0 is drawn by the tree, whose preferred width already includes indentation
            // for the deepest expanded row. Other columns measure every row's prepared renderer.
            if (column == 0) {
                width = maxOf(width, packagesTable.tree.preferredSize.width)
            } else {
                for (row in 0 until packagesTable.rowCount) {
                    val renderer = packagesTable.getCellRenderer(row, column)
                    val component = packagesTable.prepareRenderer(renderer, row, column)
                    width = maxOf(width, component.preferredSize.width)
                }
            }
            tableColumn.preferredWidth = width + JBUI.scale(20)
            tableColumn.width = tableColumn.preferredWidth
        }
    }

    /**
     * Returns true when the user picks "Exclude paths". An empty package list means every affected
     * package stays reachable through another path.
     */
    private fun confirmExclusion(pathCount: Int, packages: List<String>): Boolean {
        val consequence = if (packages.isEmpty()) {
            "All packages remain included through other paths."
        } else {
            "Packages removed from the publication plan: ${packages.joinToString()}."
        }
        return MessageDialogBuilder.yesNo(
            "Exclude dependency paths",
            "Exclude $pathCount dependency path(s)?\n$consequence"
        )
            .yesText("Exclude paths")
            .noText("Keep paths")
            .ask(rootPane)
    }

    /**
     * Returns true when nothing is being edited or the editor accepted its value. stopCellEditing
     * returns false for a rejected value and keeps the editor open. A null editor counts as
     * success.
     */
    private fun commitEditor(): Boolean {
        if (!packagesTable.isEditing) return true
        return packagesTable.cellEditor?.stopCellEditing() != false
    }

    /**
     * One edit can change many rows, because shared packages appear under several parents, so
     * every visible row is reported as updated. The empty table is skipped to avoid firing the
     * range 0 to -1.
     */
    private fun refreshPlan() {
        if (packagesTable.rowCount > 0) {
            (packagesTable.model as AbstractTableModel).fireTableRowsUpdated(
                0, packagesTable.rowCount - 1
            )
        }
        packagesTable.tree.repaint()
        updateGitButtons()
        updateReview()
    }

    /**
     * Runs on every tag keystroke, checkbox toggle and plan refresh. Everything here is derived
     * again from the session, so nothing can drift out of date.
     */
    private fun updateReview() {
        // activePackages can throw, for example when the selected paths form a cycle. The failure
        // message then replaces the order list.
        val packages = runCatching { session.activePackages() }
        val orderText = packages.fold(
            onSuccess = { active ->
                active.mapIndexed { index, item ->
                    val marker = if (
                        session.phases[item.path] == RecursivePublicationSession.Phase.PUBLISHED
                    ) {
                        " \u00b7 already published"
                    } else {
                        ""
                    }
                    val future = session.futureVersions[item.path].orEmpty()
                    "${index + 1}. ${item.name}  ${item.currentVersion} \u2192 ${future}$marker"
                }.joinToString("\n").ifEmpty {
                    "No dependency paths selected."
                }
            },
            onFailure = {
                it.message ?: "Cannot determine publication order."
            }
        )
        publicationOrder.text = orderText
        // Moves the caret to the start so the scroll pane shows the top of the order list.
        publicationOrder.caretPosition = 0

        // Uses the same checks as the OK button, so the label always shows the first problem that
        // would block publication.
        val problem = doValidate()
        reviewLabel.text = problem?.message
            ?: "Plan ready for preflight checks. Registry versions are checked before any files are changed."
        reviewLabel.icon = if (problem == null) {
            AllIcons.General.InspectionsOK
        } else {
            AllIcons.General.Warning
        }

        val tagInvalid = !NpmPublishTagSuggester.isValid(tagField.text.trim())
        // In the IntelliJ look and feel, the "error" outline draws a red border; null removes it.
        tagField.putClientProperty(
            "JComponent.outline",
            if (tagInvalid) "error" else null
        )
        tagField.toolTipText = if (tagInvalid) {
            "Enter a valid publication tag, for example dev or latest."
        } else {
            null
        }

        // Problems depend on acceptsDirty, so ticking the checkbox clears dirty-checkout problems
        // without changing the plan.
        val inputProblems = treeModel.inputProblems(acceptsDirty)
        // Column 5 problems are resolved through the dirty-checkout checkbox.
        dirtyAcknowledged.foreground = if (inputProblems.any { it.column == 5 }) {
            JBColor.RED
        } else {
            JBColor.foreground()
        }
        // Shown only while there is a field that focusRequiredInput can jump to.
        fixInputButton.isVisible = tagInvalid || inputProblems.isNotEmpty()
        packagesTable.repaint()
    }

    private fun focusRequiredInput() {
        if (!commitEditor()) return
        // The tag is checked first, matching doValidate, where the tag comes before table input
        // problems.
        if (!NpmPublishTagSuggester.isValid(tagField.text.trim())) {
            tagField.requestFocusInWindow()
            tagField.selectAll()
            return
        }
        val problem = treeModel.inputProblems(acceptsDirty).firstOrNull() ?: return
        // The node path runs from the root to the problem node. makeVisible expands its ancestors
        // so the node has a row.
        val path = TreePath(problem.node.path)
        packagesTable.tree.makeVisible(path)
        packagesTable.tree.selectionPath = path
        val row = packagesTable.tree.getRowForPath(path)
        // Converts the model column to a view column in case columns were moved. A hidden column
        // gives -1 and stops here.
        val column = packagesTable.convertColumnIndexToView(problem.column)
        if (row < 0 || column < 0) return
        packagesTable.changeSelection(row, column, false, false)
        packagesTable.scrollRectToVisible(packagesTable.getCellRect(row, column, true))
        // 3: editable version cell, 4: Git state, 5: dirty-checkout acknowledgement
        when (problem.column) {
            3 -> {
                packagesTable.requestFocusInWindow()
                // Starts editing the version cell and selects its text, so typing replaces the old
                // value.
                if (packagesTable.editCellAt(row, column)) {
                    packagesTable.editorComponent?.requestFocusInWindow()
                    (packagesTable.editorComponent as? JTextField)?.selectAll()
                }
            }
            4 -> gitButton.requestFocusInWindow()
            5 -> dirtyAcknowledged.requestFocusInWindow()
        }
    }

    private fun installPackageMenu() {
        packagesTable.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(event: MouseEvent) = showMenu(event)
            override fun mouseReleased(event: MouseEvent) = showMenu(event)

            private fun showMenu(event: MouseEvent) {
                // Swing raises the popup trigger on press on some platforms and on release on
                // others, so both events are checked.
                if (!event.isPopupTrigger) return
                if (!commitEditor()) return
                val row = packagesTable.rowAtPoint(event.point)
                if (row < 0) return
                // Selects the clicked row before the menu appears. doClick reuses the button
                // listeners, including their commitEditor guard.
                packagesTable.setRowSelectionInterval(row, row)
                JPopupMenu().apply {
                    add(JMenuItem("Git branches\u2026").apply {
                        addActionListener { gitButton.doClick() }
                    })
                    add(JMenuItem("Refresh Git status").apply {
                        addActionListener { refreshGitButton.doClick() }
                    })
                }.show(packagesTable, event.x, event.y)
            }
        })
    }

    private fun showPublicationHelp() {
        // The five sections come from bundle keys of the form publish.recursive.help.<key>.title
        // and .description. The body width style makes the HTML label wrap at a scaled 490 pixels.
        val text = buildString {
            append("<html><body style='width: ${JBUI.scale(490)}px'>")
            append("<h3>${BrilaVioBundle.message("publish.recursive.help.title")}</h3>")
            for (key in listOf("selection", "versions", "git", "execution", "recovery")) {
                append("<p><b>")
                append(BrilaVioBundle.message("publish.recursive.help.$key.title"))
                append("</b><br>")
                append(BrilaVioBundle.message("publish.recursive.help.$key.description"))
                append("</p>")
            }
            append("</body></html>")
        }
        val label = JBLabel(text).apply {
            border = JBUI.Borders.empty(8, 12)
        }
        val content = JBScrollPane(label).apply {
            border = JBUI.Borders.empty()
            // Width follows the label; height is capped at a scaled 460 pixels, and the scroll
            // pane scrolls longer text.
            preferredSize = Dimension(
                label.preferredSize.width,
                label.preferredSize.height.coerceAtMost(JBUI.scale(460))
            )
        }
        // The popup takes no focus, so the dialog keeps keyboard focus, and a click outside closes
        // it.
        JBPopupFactory.getInstance()
            .createComponentPopupBuilder(content, null)
            .setFocusable(false)
            .setRequestFocus(false)
            .setCancelOnClickOutside(true)
            .createPopup()
            .showUnderneathOf(helpButton)
    }

    /**
     * Checks run in a fixed order and the first failure is returned, so the review label and OK
     * button report one problem at a time.
     */
    override fun doValidate(): ValidationInfo? {
        if (session.plan.hasIncompleteActivePaths(session.enabledChains)) {
            return ValidationInfo(
                "Included dependency paths were truncated. Increase graph limits or exclude them."
            )
        }
        val active = runCatching { session.activePackages() }.getOrElse {
            return ValidationInfo(it.message ?: "Dependency paths contain a cycle.")
        }
        // A plan with only one active package is rejected, so at least two packages must be
        // active.
        if (active.size <= 1) {
            return ValidationInfo("Select at least one dependency path.")
        }
        val names = active.map { it.name }
        // Two checkouts with the same name give, for example, 2 names but 1 distinct, which is
        // rejected.
        if (names.distinct().size != names.size) {
            return ValidationInfo(
                "Multiple checkouts have the same package name. Include only one checkout of each package.",
                packagesTable
            )
        }
        if (session.hasChangedPublishedDependencies()) {
            return ValidationInfo(
                "Dependency paths of an already published package changed. Restore its original paths.",
                packagesTable
            )
        }
        if (!NpmPublishTagSuggester.isValid(tagField.text.trim())) {
            return ValidationInfo(
                "Enter a valid publication tag.",
                tagField
            )
        }
        // Problems in column 5 are fixed by the dirty-checkout checkbox, so that checkbox is
        // highlighted; all others point at the table.
        treeModel.inputProblems(acceptsDirty).firstOrNull()?.let { problem ->
            return ValidationInfo(
                problem.message,
                if (problem.column == 5) {
                    dirtyAcknowledged
                } else {
                    packagesTable
                }
            )
        }
        return null
    }

    /**
     * A rejected edit keeps the dialog open. The tag is trimmed and stored on the session before
     * the dialog closes, so the caller reads the final value.
     */
    override fun doOKAction() {
        if (!commitEditor()) return
        session.tag = tagField.text.trim()
        super.doOKAction()
    }

    /**
     * Git actions are enabled only while a package is selected. The source label shows the
     * target's branch, or "Unknown" when it is blank.
     */
    private fun updateGitButtons() {
        val item = selectedPackage()
        selectedPackageLabel.text = item?.let {
            "Selected: ${it.name}"
        } ?: "Select a package for Git actions"
        gitButton.isEnabled = item != null
        refreshGitButton.isEnabled = item != null

        val targetPackage = session.plan.packages.first { it.isTarget }
        val branch = gitStates[targetPackage.path]?.branch.orEmpty()
        sourceBranchLabel.text =
            "Source: ${targetPackage.name} \u00b7 Git branch: ${branch.ifBlank { "Unknown" }}"
        copyTargetBranchButton.isEnabled = branch.isNotBlank()
    }

    /**
     * Maps the selected tree node to its package through the model. Returns null when nothing is
     * selected or the last path component is not a Node.
     */
    private fun selectedPackage(): RecursivePublicationPlanner.Package? =
        (packagesTable.tree.selectionPath?.lastPathComponent as? RecursivePublicationTreeModel.Node)
            ?.let(treeModel::item)
}
