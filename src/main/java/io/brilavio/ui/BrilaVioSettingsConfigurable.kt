/*
 * Builds and runs an IDE settings page in Swing, with one class serving two pages that the
 * dependenciesPage flag picks: a dependencies page (search provider, publish options and an
 * editable actions table) and a shared page (project discovery, scan, version display, graph
 * limits, exclusions and registry parallelism). createComponent lays out the rows for the chosen
 * page and then calls reset, which copies a service snapshot into the fields and records it as
 * initialState. isModified compares the fields against that baseline. apply first validates every
 * input and throws ConfigurationException on bad values, so nothing is written when a check fails;
 * it then stores a copy of a fresh snapshot through updateFrom and refreshes the baseline.
 */
package io.brilavio.ui

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import io.brilavio.BrilaVioBundle
import io.brilavio.configuration.ActionPresetCatalog
import io.brilavio.configuration.GraphLimitPolicy
import io.brilavio.configuration.RegistryRequestPolicy
import io.brilavio.configuration.SettingsValidation
import io.brilavio.configuration.VersionDisplayMode
import io.brilavio.model.ConfiguredActionState
import io.brilavio.services.BrilaVioSettingsService
import io.brilavio.services.BrilaVioSettingsState
import io.brilavio.services.PackageManagerCommandFactory
import io.brilavio.services.scanning.DependencyScanController
import io.brilavio.services.scanning.NpmProjectDiscovery
import io.brilavio.ui.components.TextContextMenu
import io.brilavio.ui.settings.ExcludedDirectoriesEditor
import io.brilavio.ui.settings.GraphLimitsEditor
import io.brilavio.ui.settings.addSettingRow
import io.brilavio.ui.settings.addSettingsSection

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.MouseEvent
import java.nio.file.Path

import javax.swing.DefaultCellEditor
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.SwingUtilities
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer
import javax.swing.text.JTextComponent

/**
 * Each instance owns its own Swing fields and baseline. Only the fields of the chosen page are
 * laid out, validated and saved, although reset fills all of them.
 */
open class BrilaVioSettingsConfigurable(
    private val dependenciesPage: Boolean,
) : Configurable {

    /**
     * The no-argument form always builds the shared page, never the dependencies page.
     */
    constructor() : this(dependenciesPage = false)

    /**
     * Set at the end of createComponent and cleared in disposeUIResources.
     */
    private var panel: JPanel? = null
    /**
     * The browse listener is added once with the field, not on each createComponent, so one click
     * opens one chooser. The chosen folder replaces the whole text of the field rather than being
     * inserted at the caret.
     */
    private val projectsRootField = TextFieldWithBrowseButton().apply {
        addBrowseFolderListener(
            null,
            FileChooserDescriptorFactory.createSingleFolderDescriptor(),
            TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT,
        )
    }
    private val projectDiscoveryDepthField = JBTextField()
    private val registryParallelRequestsField = JBTextField()
    /**
     * Lazy, so the dependencies page never builds this editor: only shared-page paths touch it,
     * and reset skips it when dependenciesPage is true.
     */
    private val exclusionsEditor by lazy { ExcludedDirectoriesEditor() }
    private val providerField = JBTextField()
    private val includeUntrackedFilesCheckBox = JBCheckBox(
        BrilaVioBundle.message("settings.dirty.include.untracked.label"),
    )
    private val skipLargeScanConfirmationCheckBox = JBCheckBox(
        BrilaVioBundle.message("settings.scan.skip.confirmation.label"),
    )
    private val confirmNpmPublishCheckBox = JBCheckBox(
        BrilaVioBundle.message("settings.publish.confirm.label"),
    )
    private val publishTagRegexField = JBTextField()
    private val publishCommandField = JBTextField()
    private val versionPostfixRegexField = JBTextField()
    /**
     * The combo box holds the VersionDisplayMode values themselves, so selectedItem stays an enum.
     * The renderer swaps in localized text only for display: FULL gets the full label and every
     * other value gets the split label.
     */
    private val versionDisplayModeField = JComboBox(VersionDisplayMode.entries.toTypedArray()).apply {
        renderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(
                list: JList<*>?,
                value: Any?,
                index: Int,
                selected: Boolean,
                focus: Boolean,
            ): Component = super.getListCellRendererComponent(
                list,
                BrilaVioBundle.message(
                    if (value == VersionDisplayMode.FULL) "settings.version.display.full"
                    else "settings.version.display.split",
                ),
                index,
                selected,
                focus,
            )
        }
    }
    private val graphLimitsEditor = GraphLimitsEditor()
    private val actionsModel = ConfiguredActionsTableModel()
    /**
     * Tooltips go by model column index, so they follow columns 3, 4 and 5 even if the view
     * reorders columns. Columns 0 to 2 and points outside any column get no tooltip.
     */
    private val actionsTable = object : JBTable(actionsModel) {
        override fun getToolTipText(event: MouseEvent): String? {
            val viewColumn = columnAtPoint(event.point)
            if (viewColumn < 0) return null
            return when (convertColumnIndexToModel(viewColumn)) {
                3 -> BrilaVioBundle.message("settings.actions.column.arguments.tooltip")
                4 -> BrilaVioBundle.message("settings.actions.column.bulk.tooltip")
                5 -> BrilaVioBundle.message("settings.actions.column.parallel.tooltip")
                else -> null
            }
        }
    }
    private val service: BrilaVioSettingsService = BrilaVioSettingsService.getInstance()
    /**
     * Baseline for isModified. reset replaces it with a snapshot whose actions come from
     * effectiveActions, and apply does the same after saving.
     */
    private var initialState: BrilaVioSettingsState = service.snapshot()

    /**
     * The two pages share this class, so the title key is the only thing that tells them apart in
     * the settings tree.
     */
    override fun getDisplayName(): String = BrilaVioBundle.message(
        if (dependenciesPage) "configurable.dependencies.display.name"
        else "configurable.display.name",
    )

    override fun createComponent(): JComponent {
        projectsRootField.toolTipText = BrilaVioBundle.message("settings.projects.root.description")
        // A zero minimum width lets GridBagLayout shrink the field below its preferred width while
        // keeping its height. The next two lines do the same for the depth and provider fields.
        projectsRootField.minimumSize = Dimension(0, projectsRootField.preferredSize.height)
        projectDiscoveryDepthField.minimumSize = Dimension(0, projectDiscoveryDepthField.preferredSize.height)
        providerField.minimumSize = Dimension(0, providerField.preferredSize.height)
        // Column widths, renderers and editors exist only for the dependencies page, which is the
        // only page that shows the table.
        if (dependenciesPage) configureActionsTable()
        val actionsComponent = if (dependenciesPage) {
            ToolbarDecorator.createDecorator(actionsTable)
                .setAddAction {
                    // An open edit is committed first so its value is not lost when the model
                    // changes. If the editor refuses to stop, for example on a value it rejects,
                    // the edit is cancelled and that text is dropped.
                    if (actionsTable.isEditing) {
                        val editor = actionsTable.cellEditor
                        if (editor != null && !editor.stopCellEditing()) {
                            actionsTable.cellEditor?.cancelCellEditing()
                        }
                    }
                    // The new row's index is the row count before adding. With three rows, the new
                    // action lands at index 3.
                    val row = actionsModel.rowCount
                    actionsModel.addAction(
                        ConfiguredActionState(
                            name = BrilaVioBundle.message("settings.actions.default.name"),
                        ),
                    )
                    actionsTable.setRowSelectionInterval(row, row)
                    // Column 0 is the name, so the user starts by renaming the default-named
                    // action.
                    actionsTable.editCellAt(row, 0)
                    // Deferred so the editor component exists and is showing before it takes
                    // focus. selectAll lets the user's typing replace the default name.
                    SwingUtilities.invokeLater {
                        (actionsTable.editorComponent as? JTextComponent)?.apply {
                            requestFocusInWindow()
                            selectAll()
                        }
                    }
                }
                .setRemoveAction { _ ->
                    val viewRow = actionsTable.selectedRow
                    // Nothing is selected, so there is nothing to remove.
                    if (viewRow < 0) return@setRemoveAction
                    // The selection is in view coordinates and the model list is indexed by model
                    // row, so the index is converted before any lookup.
                    val modelRow = actionsTable.convertRowIndexToModel(viewRow)
                    // Built-in presets can never be removed. This check repeats the updater's rule
                    // in case the action fires anyway.
                    if (actionsModel.actions.getOrNull(modelRow)?.let(ActionPresetCatalog::isBuiltIn) == true) {
                        return@setRemoveAction
                    }
                    // Same commit-or-cancel step as in the add action, so an open editor does not
                    // write into a row that is about to disappear.
                    if (actionsTable.isEditing) {
                        val editor = actionsTable.cellEditor
                        if (editor != null && !editor.stopCellEditing()) {
                            editor.cancelCellEditing()
                        }
                    }
                    // Remove the row with no editor or selection left on it.
                    if (viewRow < actionsTable.rowCount) {
                        // removeEditor runs first so no editor component stays attached to a row
                        // index that will no longer exist. The selection is then cleared on the
                        // table, its row model and its column model.
                        actionsTable.removeEditor()
                        actionsModel.removeRow(modelRow)
                        actionsTable.clearSelection()
                        actionsTable.selectionModel.clearSelection()
                        actionsTable.columnModel.selectionModel.clearSelection()
                        actionsTable.repaint()
                    }
                }
                .setRemoveActionUpdater {
                    // Enables Remove only when a selected row maps to a model action that is not
                    // built-in. Any null along the chain, such as no selection or an index past
                    // the list, gives false.
                    actionsTable.selectedRow
                        .takeIf { it >= 0 }
                        ?.let { actionsTable.convertRowIndexToModel(it) }
                        ?.let { actionsModel.actions.getOrNull(it) }
                        ?.let { !ActionPresetCatalog.isBuiltIn(it) } == true
                }
                .disableUpDownActions()
                .createPanel()
                .apply {
                    // Minimum and preferred height are pinned to the same scaled 220 pixels so the
                    // table keeps a usable height inside the section.
                    minimumSize = Dimension(0, JBUI.scale(220))
                    preferredSize = Dimension(0, JBUI.scale(220))
                }
        } else null

        // Each settings row is placed by the row index passed to the helper, and the two branches
        // number their rows independently from 0.
        val content = JPanel(GridBagLayout())
        if (dependenciesPage) {
            content.addSettingRow(
                row = 0,
                label = BrilaVioBundle.message("settings.search.provider.label"),
                component = providerField,
                comment = BrilaVioBundle.message("settings.search.provider.hint"),
            )
            content.addSettingRow(
                row = 1,
                label = BrilaVioBundle.message("settings.publish.label"),
                component = confirmNpmPublishCheckBox,
                comment = BrilaVioBundle.message("settings.publish.confirm.comment"),
            )
            content.addSettingRow(
                row = 2,
                label = BrilaVioBundle.message("settings.publish.tag.regex.label"),
                component = publishTagRegexField,
                comment = BrilaVioBundle.message("settings.publish.tag.regex.comment"),
            )
            content.addSettingRow(
                row = 3,
                label = BrilaVioBundle.message("settings.publish.command.label"),
                component = publishCommandField,
                comment = BrilaVioBundle.message("settings.publish.command.comment"),
            )
            // Never fails: actionsComponent is non-null exactly when dependenciesPage is true, and
            // only this branch reads it.
            content.addSettingsSection(
                row = 4,
                title = BrilaVioBundle.message("settings.actions.label"),
                component = requireNotNull(actionsComponent),
                comment = BrilaVioBundle.message("settings.actions.comment"),
                fillRemainingHeight = true,
            )
        } else {
            content.addSettingRow(
                row = 0,
                label = BrilaVioBundle.message("settings.projects.root.label"),
                component = projectsRootField,
                comment = BrilaVioBundle.message("settings.projects.root.comment"),
            )
            content.addSettingRow(
                row = 1,
                label = BrilaVioBundle.message("settings.projects.depth.label"),
                component = projectDiscoveryDepthField,
                comment = BrilaVioBundle.message(
                    "settings.projects.depth.comment",
                    NpmProjectDiscovery.DEFAULT_DEPTH,
                ),
            )
            content.addSettingRow(
                row = 2,
                label = BrilaVioBundle.message("settings.dirty.label"),
                component = includeUntrackedFilesCheckBox,
                comment = BrilaVioBundle.message("settings.dirty.include.untracked.comment"),
            )
            content.addSettingRow(
                row = 3,
                label = BrilaVioBundle.message("settings.scan.label"),
                component = skipLargeScanConfirmationCheckBox,
                comment = BrilaVioBundle.message(
                    "settings.scan.skip.confirmation.comment",
                    DependencyScanController.LARGE_SCAN_PROJECT_THRESHOLD,
                ),
            )
            content.addSettingRow(
                row = 4,
                label = BrilaVioBundle.message("settings.version.display.label"),
                component = versionDisplayModeField,
                comment = BrilaVioBundle.message("settings.version.display.comment"),
            )
            content.addSettingRow(
                row = 5,
                label = BrilaVioBundle.message("settings.version.postfix.regex.label"),
                component = versionPostfixRegexField,
                comment = BrilaVioBundle.message("settings.version.postfix.regex.comment"),
            )
            content.addSettingsSection(
                row = 6,
                title = BrilaVioBundle.message("settings.graph.limits.label"),
                component = graphLimitsEditor.component,
                comment = BrilaVioBundle.message("settings.graph.limits.comment"),
            )
            content.addSettingsSection(
                row = 7,
                title = BrilaVioBundle.message("settings.exclusions.label"),
                component = exclusionsEditor.component,
                comment = BrilaVioBundle.message("settings.exclusions.comment"),
            )
            content.addSettingRow(
                row = 8,
                label = BrilaVioBundle.message("settings.registry.parallel.label"),
                component = registryParallelRequestsField,
                comment = BrilaVioBundle.message(
                    "settings.registry.parallel.comment",
                    RegistryRequestPolicy.DEFAULT_PARALLEL_REQUESTS,
                ),
            )

            // A filler panel with weighty 1.0 takes all spare vertical space, so the shared rows
            // stay packed at the top. The dependencies page needs no filler because its actions
            // section grows vertically.
            content.add(
                JPanel(),
                GridBagConstraints().apply {
                    gridy = 18
                    gridwidth = 2
                    weighty = 1.0
                    fill = GridBagConstraints.BOTH
                },
            )
        }

        val root = JPanel(BorderLayout()).apply {
            // Padding is 12 pixels top and bottom and 16 pixels left and right, around the whole
            // page.
            border = JBUI.Borders.empty(12, 16)
            add(content, BorderLayout.CENTER)
        }
        panel = root
        // Called here so the fields show stored values the first time the page appears, not their
        // empty defaults.
        reset()
        // Installed last so the recursive walk reaches every text component added above.
        TextContextMenu.installRecursively(root)
        return root
    }

    /**
     * Text is compared untrimmed while apply stores trimmed values. Adding spaces around a value
     * therefore marks the page modified even though the saved value would not change.
     */
    override fun isModified(): Boolean {
        if (dependenciesPage) {
            // Actions compare by list equality, so editing, adding or removing any row counts as a
            // change.
            return providerField.text != initialState.searchProvider ||
                confirmNpmPublishCheckBox.isSelected != initialState.confirmNpmPublish ||
                publishCommandField.text != initialState.npmPublishCommand ||
                publishTagRegexField.text != initialState.npmPublishTagRegex ||
                actionsModel.actions != initialState.actions
        }
        // The stored exclusions are de-duplicated before comparing, so duplicates already in
        // storage do not show as an edit. Numeric fields go through toIntOrNull: text like "abc"
        // gives null, which never equals a stored Int, so the page reads as modified and apply
        // will then reject it. graphLimitsEditor.isEdited alone is also enough to count as
        // modified.
        return exclusionsEditor.paths() != initialState.excludedDirectories.distinct() ||
            projectsRootField.text != initialState.projectsRootDirectory ||
            projectDiscoveryDepthField.text.toIntOrNull() != initialState.projectDiscoveryDepth ||
            registryParallelRequestsField.text.toIntOrNull() != initialState.registryParallelRequests ||
            includeUntrackedFilesCheckBox.isSelected != initialState.includeUntrackedFilesInDirty ||
            skipLargeScanConfirmationCheckBox.isSelected != initialState.skipLargeScanConfirmation ||
            versionPostfixRegexField.text != initialState.versionPostfixRegex ||
            versionDisplayModeField.selectedItem != initialState.versionDisplayMode ||
            graphLimitsEditor.isEdited ||
            graphLimitsEditor.values().maxPaths.toIntOrNull() != initialState.maxGraphPaths ||
            graphLimitsEditor.values().maxCycles.toIntOrNull() != initialState.maxGraphCycles ||
            graphLimitsEditor.values().maxDepth.toIntOrNull() != initialState.maxGraphDepth ||
            graphLimitsEditor.values().maxTraversalSteps.toIntOrNull() != initialState.maxGraphTraversalSteps
    }

    override fun apply() {
        if (dependenciesPage) applyDependencySettings() else applySharedSettings()
        // The baseline is rebuilt the same way reset builds it, with effective actions, so
        // isModified right after apply compares like with like.
        initialState = service.snapshot().copy(actions = service.effectiveActions())
    }

    private fun applyDependencySettings() {
        // An edit that cannot be committed aborts apply before anything is validated or stored.
        if (actionsTable.isEditing) {
            val editor = actionsTable.cellEditor
            if (!editor.stopCellEditing()) {
                throw ConfigurationException(
                    BrilaVioBundle.message("settings.actions.invalid.title"),
                )
            }
        }
        val actions = actionsModel.actions
        // validateActions reports one error with its row. Each error case focuses the cell that
        // holds the problem, column 1 for the command and column 3 for the arguments, then throws.
        // No error falls through.
        when (val error = SettingsValidation.validateActions(actions)) {
            is SettingsValidation.ActionError.CommandRequired -> showActionValidationError(
                row = error.row,
                column = 1,
                messageKey = "settings.actions.command.required",
            )
            is SettingsValidation.ActionError.InvalidArguments -> showActionValidationError(
                row = error.row,
                column = 3,
                messageKey = "settings.actions.arguments.invalid",
            )
            null -> Unit
        }
        // The arguments are checked by building a publish command from them. A null result means
        // the factory rejected them, and the trimmed text is what gets saved.
        val commandArguments = publishCommandField.text.trim()
        if (PackageManagerCommandFactory.publish("npm", null, "dev", commandArguments) == null) {
            throw ConfigurationException(
                BrilaVioBundle.message("settings.publish.command.invalid"),
            )
        }
        val tagRegex = publishTagRegexField.text.trim()
        // An empty tag pattern is allowed and skips compilation. A non-empty one must compile, and
        // the compiler's message is passed into the error text.
        if (tagRegex.isNotEmpty()) {
            runCatching { Regex(tagRegex) }.exceptionOrNull()?.let { error ->
                throw ConfigurationException(
                    BrilaVioBundle.message("settings.publish.tag.regex.invalid", error.message.orEmpty()),
                    BrilaVioBundle.message("settings.publish.tag.regex.error.title"),
                )
            }
        }

        // A fresh snapshot is copied so that fields this page does not edit, such as the shared
        // settings, keep their current stored values.
        val state = service.snapshot()
        service.updateFrom(
            state.copy(
                searchProvider = providerField.text.trim(),
                confirmNpmPublish = confirmNpmPublishCheckBox.isSelected,
                npmPublishCommand = commandArguments,
                npmPublishTagRegex = tagRegex,
                actions = actions,
            ),
        )
    }

    private fun applySharedSettings() {
        // Committed first so a path still being typed is part of the validated list.
        exclusionsEditor.commitEditing()
        val excludedDirectories = exclusionsEditor.paths()
        // Every entry must parse as a path and be absolute. A parse failure counts as not absolute
        // through getOrDefault(true). For example, "build" is rejected, while "/home/x/build"
        // passes on a Unix file system.
        if (excludedDirectories.any { runCatching { !Path.of(it).isAbsolute }.getOrDefault(true) }) {
            throw ConfigurationException(
                BrilaVioBundle.message("settings.exclusions.invalid"),
            )
        }

        // The postfix pattern follows the same rule as the tag pattern: empty skips compilation,
        // otherwise it must compile or apply throws.
        val versionPostfixRegex = versionPostfixRegexField.text.trim()
        if (versionPostfixRegex.isNotEmpty()) {
            runCatching { Regex(versionPostfixRegex) }.exceptionOrNull()?.let { error ->
                throw ConfigurationException(
                    BrilaVioBundle.message("settings.version.postfix.regex.invalid", error.message.orEmpty()),
                    BrilaVioBundle.message("settings.version.postfix.regex.error.title"),
                )
            }
        }
        // Each limit is checked against its own GraphLimitPolicy range, in the order paths,
        // cycles, depth, steps, and the first failure throws. The literal names are only inserted
        // into the error message.
        val graphLimits = graphLimitsEditor.values()
        val paths = validatedFieldValue(graphLimits.maxPaths, "Paths", GraphLimitPolicy.paths)
        val cycles = validatedFieldValue(graphLimits.maxCycles, "Cycles", GraphLimitPolicy.cycles)
        val depth = validatedFieldValue(graphLimits.maxDepth, "Depth", GraphLimitPolicy.depth)
        val traversalSteps = validatedFieldValue(
            graphLimits.maxTraversalSteps,
            "Steps",
            GraphLimitPolicy.traversalSteps,
        )
        val discoveryDepth = validatedProjectDiscoveryDepth(projectDiscoveryDepthField.text)
        // Bounds come from RegistryRequestPolicy. Unlike the graph limits, both not-a-number and
        // out-of-range results share one message.
        val registryParallelRequests = when (
            val result = SettingsValidation.validateNumber(
                registryParallelRequestsField.text,
                RegistryRequestPolicy.parallelRequests.first,
                RegistryRequestPolicy.parallelRequests.last,
            )
        ) {
            is SettingsValidation.NumberResult.Valid -> result.value
            else -> throw ConfigurationException(
                BrilaVioBundle.message("settings.registry.parallel.invalid"),
            )
        }

        val state = service.snapshot()
        // If the edited list matches the de-duplicated baseline, the stored list is kept exactly
        // as it is, duplicates included, so an untouched list is not rewritten. Otherwise the
        // edited list replaces it.
        val updatedExcludedDirectories = if (excludedDirectories == initialState.excludedDirectories.distinct()) {
            state.excludedDirectories
        } else {
            excludedDirectories
        }
        service.updateFrom(
            state.copy(
                projectsRootDirectory = projectsRootField.text.trim(),
                excludedDirectories = updatedExcludedDirectories,
                projectDiscoveryDepth = discoveryDepth,
                includeUntrackedFilesInDirty = includeUntrackedFilesCheckBox.isSelected,
                skipLargeScanConfirmation = skipLargeScanConfirmationCheckBox.isSelected,
                versionPostfixRegex = versionPostfixRegex,
                versionDisplayMode = versionDisplayModeField.selectedItem as VersionDisplayMode,
                registryParallelRequests = registryParallelRequests,
                maxGraphPaths = paths,
                maxGraphCycles = cycles,
                maxGraphDepth = depth,
                maxGraphTraversalSteps = traversalSteps,
            ),
        )
        // Reloads the editor from what was actually stored, and markSaved clears the edited flag
        // so isModified can return false again.
        exclusionsEditor.reset(service.snapshot().excludedDirectories)
        graphLimitsEditor.markSaved()
    }

    override fun reset() {
        // Actions are replaced by effectiveActions so the table shows the same list that apply
        // uses as its baseline.
        val state = service.snapshot().copy(actions = service.effectiveActions())
        initialState = state
        // Guarded so the dependencies page never forces the lazy exclusions editor to be built.
        // The other fields are filled on both pages whether or not they are shown.
        if (!dependenciesPage) exclusionsEditor.reset(state.excludedDirectories)
        projectsRootField.text = state.projectsRootDirectory
        projectDiscoveryDepthField.text = state.projectDiscoveryDepth.toString()
        registryParallelRequestsField.text = state.registryParallelRequests.toString()
        providerField.text = state.searchProvider
        includeUntrackedFilesCheckBox.isSelected = state.includeUntrackedFilesInDirty
        skipLargeScanConfirmationCheckBox.isSelected = state.skipLargeScanConfirmation
        confirmNpmPublishCheckBox.isSelected = state.confirmNpmPublish
        publishCommandField.text = state.npmPublishCommand
        publishTagRegexField.text = state.npmPublishTagRegex
        versionPostfixRegexField.text = state.versionPostfixRegex
        versionDisplayModeField.selectedItem = state.versionDisplayMode
        graphLimitsEditor.setValues(
            state.maxGraphPaths,
            state.maxGraphCycles,
            state.maxGraphDepth,
            state.maxGraphTraversalSteps,
        )
        // Replaces the table contents. isModified compares this same list object's contents
        // against initialState.actions.
        actionsModel.actions = state.actions
    }

    override fun disposeUIResources() {
        // Only the panel reference is dropped. The field components stay with this instance, so a
        // later createComponent lays out the same fields again.
        panel = null
    }

    /**
     * Widths and row height go through JBUI.scale so they follow the IDE's scaling. Columns are
     * reached by index, so the layout depends on the model keeping its column order.
     */
    private fun configureActionsTable() {
        actionsTable.rowHeight = JBUI.scale(28)
        actionsTable.autoResizeMode = JTable.AUTO_RESIZE_ALL_COLUMNS
        actionsTable.fillsViewportHeight = true
        actionsTable.emptyText.text = BrilaVioBundle.message("settings.actions.empty")
        actionsTable.columnModel.getColumn(0).apply {
            minWidth = JBUI.scale(90)
            preferredWidth = JBUI.scale(120)
        }
        actionsTable.columnModel.getColumn(1).apply {
            minWidth = JBUI.scale(120)
            preferredWidth = JBUI.scale(220)
            // Command text in built-in rows is drawn in the context-help colour to set them apart
            // from user actions. Selected rows always use the selection foreground.
            cellRenderer = object : DefaultTableCellRenderer() {
                override fun getTableCellRendererComponent(
                    table: JTable,
                    value: Any?,
                    selected: Boolean,
                    hasFocus: Boolean,
                    row: Int,
                    column: Int,
                ): Component {
                    val component = super.getTableCellRendererComponent(
                        table,
                        value,
                        selected,
                        hasFocus,
                        row,
                        column,
                    )
                    // The renderer gets a view row, while built-in status lives in the model list,
                    // so the row is converted before the lookup.
                    val modelRow = actionsTable.convertRowIndexToModel(row)
                    component.foreground = if (selected) {
                        table.selectionForeground
                    } else if (actionsModel.actions.getOrNull(modelRow)?.let(ActionPresetCatalog::isBuiltIn) == true) {
                        UIUtil.getContextHelpForeground()
                    } else {
                        table.foreground
                    }
                    return component
                }
            }
        }
        actionsTable.columnModel.getColumn(2).apply {
            minWidth = JBUI.scale(75)
            preferredWidth = JBUI.scale(85)
            maxWidth = JBUI.scale(110)
            // Icons are edited by picking from the known id list. The renderer shows each id's
            // label and icon, and an unknown or null value is passed on as an empty id.
            cellEditor = DefaultCellEditor(
                JComboBox(ConfiguredActionIcons.ids.toTypedArray()),
            )
            cellRenderer = TableCellRenderer { table, value, selected, _, _, _ ->
                val iconId = value?.toString().orEmpty()
                JLabel(
                    ConfiguredActionIcons.label(iconId),
                    ConfiguredActionIcons.icon(iconId),
                    JLabel.LEFT,
                ).apply {
                    // Opaque so the label paints its own background, which is needed for selected
                    // rows to show the selection colour.
                    isOpaque = true
                    border = JBUI.Borders.emptyLeft(6)
                    background = if (selected) table.selectionBackground else table.background
                    foreground = if (selected) table.selectionForeground else table.foreground
                }
            }
        }
        actionsTable.columnModel.getColumn(3).apply {
            minWidth = JBUI.scale(120)
            preferredWidth = JBUI.scale(170)
        }
        // Columns 4 and 5 get tight maximum widths. Their meaning is explained only through the
        // header tooltips set on the table.
        actionsTable.columnModel.getColumn(4).apply {
            minWidth = JBUI.scale(50)
            preferredWidth = JBUI.scale(60)
            maxWidth = JBUI.scale(70)
        }
        actionsTable.columnModel.getColumn(5).apply {
            minWidth = JBUI.scale(55)
            preferredWidth = JBUI.scale(65)
            maxWidth = JBUI.scale(80)
        }
        actionsTable.preferredScrollableViewportSize = Dimension(0, JBUI.scale(160))
    }

    /**
     * Turns a validation result into an Int or throws. With bounds taken from range.first and
     * range.last, "abc" yields the not-a-number message naming the field, and a value outside the
     * range yields the out-of-range message with the minimum and maximum taken from the result.
     */
    @Throws(ConfigurationException::class)
    private fun validatedFieldValue(text: String, name: String, range: IntRange): Int {
        return when (val result = SettingsValidation.validateNumber(text, range.first, range.last)) {
            is SettingsValidation.NumberResult.Valid -> result.value
            SettingsValidation.NumberResult.NotANumber -> throw ConfigurationException(
                BrilaVioBundle.message("settings.graph.limit.invalid.number", name),
                BrilaVioBundle.message("settings.graph.limit.error.title"),
            )
            is SettingsValidation.NumberResult.OutOfRange -> throw ConfigurationException(
                BrilaVioBundle.message(
                    "settings.graph.limit.out.of.range",
                    name,
                    result.minimum,
                    result.maximum,
                ),
                BrilaVioBundle.message("settings.graph.limit.error.title"),
            )
        }
    }

    /**
     * Uses fixed bounds of 0 and 64. Text like "abc" gives the not-a-number error, and "65" falls
     * outside those bounds and gives the range error with the reported limits.
     */
    private fun validatedProjectDiscoveryDepth(text: String): Int {
        return when (val result = SettingsValidation.validateNumber(text, 0, NpmProjectDiscovery.MAX_CONFIGURABLE_DEPTH)) {
            is SettingsValidation.NumberResult.Valid -> result.value
            SettingsValidation.NumberResult.NotANumber -> throw ConfigurationException(
                BrilaVioBundle.message("settings.projects.depth.invalid.number"),
                BrilaVioBundle.message("settings.projects.depth.error.title"),
            )
            is SettingsValidation.NumberResult.OutOfRange -> throw ConfigurationException(
                BrilaVioBundle.message(
                    "settings.projects.depth.out.of.range",
                    result.minimum,
                    result.maximum,
                ),
                BrilaVioBundle.message("settings.projects.depth.error.title"),
            )
        }
    }

    /**
     * Returns Nothing, so the calling when branches end here. The row index from validation is
     * used directly as a view row, that cell is opened for editing and a text editor takes focus
     * before the exception is raised.
     */
    private fun showActionValidationError(row: Int, column: Int, messageKey: String): Nothing {
        actionsTable.setRowSelectionInterval(row, row)
        actionsTable.editCellAt(row, column)
        (actionsTable.editorComponent as? JTextComponent)?.requestFocusInWindow()
        throw ConfigurationException(
            BrilaVioBundle.message(messageKey),
            BrilaVioBundle.message("settings.actions.invalid.title"),
        )
    }

}
