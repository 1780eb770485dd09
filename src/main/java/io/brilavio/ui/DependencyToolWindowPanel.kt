/*
 * One mode of the tool window: the Dependencies tab (consumer mode, the packages the opened project
 * uses) or the Used By tab (the local projects that use the opened package). It builds the mode's
 * header, hints, filter row, results table and tree, details pane and progress indicator, and hands
 * them to the tabs as a DependencyToolWindowSurface together with the project's shared journal.
 * Scans run through runScanRefresh under RefreshCoordinator generations, and every UI step goes
 * through ui, which drops steps of stale generations and of a disposed panel. Row menus, the toolbar
 * and the dialogs call back into this class, which starts each long task under ActionExecutionState
 * so that no project is used by two tasks at once, and records the task in the journal.
 */
package io.brilavio.ui

import com.intellij.icons.AllIcons
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.InputValidator
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.projectImport.ProjectAttachProcessor
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import io.brilavio.BrilaVioBundle
import io.brilavio.configuration.NpmPublishTagSuggester
import io.brilavio.model.ConfiguredActionState
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.DependencyMatch
import io.brilavio.model.GitState
import io.brilavio.model.MatchType
import io.brilavio.model.Publishability
import io.brilavio.model.RegistryLoadState
import io.brilavio.model.VersionDelta
import io.brilavio.process.NodeProcessCommandResolver
import io.brilavio.services.AutoInstallSuppression
import io.brilavio.services.BrilaVioSettingsService
import io.brilavio.services.BrilaVioSettingsState
import io.brilavio.services.DependencyProjectActions
import io.brilavio.services.GitWorkspaceService
import io.brilavio.services.NpmDependencyScannerService
import io.brilavio.services.NpmPublicationStatusService
import io.brilavio.services.NpmRegistryResolver
import io.brilavio.services.NpmRegistryVersionsService
import io.brilavio.services.PackageManagerCommandFactory
import io.brilavio.services.actions.ConsumerDependencyVersionEditor
import io.brilavio.services.actions.ConsumerManifestDocumentEditor
import io.brilavio.services.actions.ConsumerResolutionEditor
import io.brilavio.services.actions.ConsumerUpdateMode
import io.brilavio.services.actions.ProcessCommandRunner
import io.brilavio.services.actions.RecursivePublicationPlanner
import io.brilavio.services.actions.RecursivePublicationSession
import io.brilavio.services.git.GitCommandRunner
import io.brilavio.services.scanning.DependencyScanController
import io.brilavio.services.scanning.LocalScanApprovalListener
import io.brilavio.services.scanning.LocalScanApprovalState
import io.brilavio.ui.actions.ConfiguredActionArgumentPrompter
import io.brilavio.ui.actions.ConsumerUpdateActionsGroupFactory
import io.brilavio.ui.actions.DependencyActionPolicy
import io.brilavio.ui.actions.DependencyActionsGroupFactory
import io.brilavio.ui.actions.DependencyToolWindowActions
import io.brilavio.ui.actions.GitBranchesActionGroupFactory
import io.brilavio.ui.actions.NativeGitBranchActions
import io.brilavio.ui.actions.RecursivePublicationDialog
import io.brilavio.ui.actions.RecursivePublicationProjectsDialog
import io.brilavio.ui.components.ConsumerDependencyTree
import io.brilavio.ui.components.ConsumerTypeFilterPanel
import io.brilavio.ui.components.DependencyImpactTree
import io.brilavio.ui.components.DependencyInfoTooltip
import io.brilavio.ui.components.ProjectInfoHeader
import io.brilavio.ui.components.ProjectStatusPanel
import io.brilavio.ui.components.RegistryVersionPicker
import io.brilavio.ui.components.ResultsTableHeader
import io.brilavio.ui.components.ScanProgressPanel
import io.brilavio.ui.components.ServicesFilterPanel
import io.brilavio.ui.components.StatusBanner
import io.brilavio.ui.components.ToolWindowHints
import io.brilavio.ui.components.WrappedEmptyText
import io.brilavio.ui.components.showDependencySourceLegend
import io.brilavio.ui.journal.ActionJournal
import io.brilavio.ui.journal.JournalEntryPanel
import io.brilavio.ui.attachProjects as attachToIdeProject
import io.brilavio.ui.journal.RecursivePublicationJournalPanel
import io.brilavio.ui.layout.ResponsiveToolbarLayout
import io.brilavio.ui.paths.DependencyDetailsController
import io.brilavio.ui.state.AutoInstallController
import io.brilavio.ui.state.AutoInstallInputs
import io.brilavio.ui.state.AutoInstallProjectService
import io.brilavio.ui.state.AutoInstallStatusService
import io.brilavio.ui.state.ConsumerRegistryController
import io.brilavio.ui.state.ConsumerRegistryUiBatcher
import io.brilavio.ui.state.ConsumerTypeFilter
import io.brilavio.ui.state.DependencyToolWindowState
import io.brilavio.ui.state.InstallFeedbackState
import io.brilavio.ui.state.RefreshCoordinator
import io.brilavio.ui.table.BranchRenderer
import io.brilavio.ui.table.ButtonRenderer
import io.brilavio.ui.table.DependencyResultsRowSorter
import io.brilavio.ui.table.DependencyTableSelectionController
import io.brilavio.ui.table.HOVER_COLUMN_PROPERTY
import io.brilavio.ui.table.HOVER_PATH_OPEN_PROPERTY
import io.brilavio.ui.table.HOVER_ROW_PROPERTY
import io.brilavio.ui.table.PopupButtonEditor
import io.brilavio.ui.table.ProjectRenderer
import io.brilavio.ui.table.VersionRenderer
import io.brilavio.ui.table.consumerSummary
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Path
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/** Time format for log rows. */
private val LOG_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss")

class DependencyToolWindowPanel(
    val project: Project,
    val consumerMode: Boolean,
) : Disposable, DependencyActionsGroupFactory.Callbacks, GitBranchesActionGroupFactory.Callbacks {
    internal val logger: Logger = Logger.getInstance(DependencyToolWindowPanel::class.java)

    /** Background work; every UI step of it is posted back through ui. Cancelled on dispose. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var disposed = false
    private val allBranchesLabel = BrilaVioBundle.message("filter.branches.all")
    private val settings get() = BrilaVioSettingsService.getInstance()

    internal val screenState = DependencyToolWindowState(allBranchesLabel)
    internal val refreshCoordinator = RefreshCoordinator()
    internal val scanController = DependencyScanController(
        project,
        project.service<NpmDependencyScannerService>(),
        BrilaVioSettingsService.getInstance(),
    )
    internal val confirmedScanRoot: String? get() = screenState.confirmedScanRoot

    private val autoInstallService = project.service<AutoInstallProjectService>()
    private val autoInstallStatus get() = project.service<AutoInstallStatusService>()
    private var autoInstallTicket: InstallFeedbackState.Ticket? = null

    /** The project-level journal: both modes show the same one in the journal tab. */
    internal val journal: ActionJournal get() = autoInstallService.journal
    internal val installFeedback = InstallFeedbackState(UpdateInstallHintRef(this))

    private val registryBatcher = ConsumerRegistryUiBatcher(
        ApplyConsumerInventoriesRef(this),
        UpdateConsumerRegistryProgressRef(this),
    )
    internal val consumerRegistry = ConsumerRegistryController(
        scope,
        { current, name, force -> service<NpmRegistryVersionsService>().load(project, current, name, force) },
        ::ui,
        PutConsumerInventoryRef(registryBatcher),
        RequestProgressRef(registryBatcher),
        { settings.snapshot().registryParallelRequests },
    )

    // Table
    val tableModel = DependencyResultsTableModel()
    private val table = ResultsTable(this, tableModel)
    private val sorter = DependencyResultsRowSorter(tableModel)
    internal val tableSelectionController = DependencyTableSelectionController(table, tableModel, ::showSelectionDetails)
    private val emptyText = WrappedEmptyText(table, table.emptyText)
    internal var scanResultsAvailable = false
    private var loading = false
    private var treeView = false

    // Trees: the consumer graph in consumer mode, the impact paths otherwise.
    private val consumerTree = if (consumerMode) {
        ConsumerDependencyTree(::showSelectionDetails, ::showTreeActions, { settings.snapshot().versionPostfixRegex }, { settings.snapshot().versionDisplayMode })
    } else {
        null
    }
    private val impactTree = if (consumerMode) {
        null
    } else {
        DependencyImpactTree(::showSelectionDetails, ::showTreeActions, { settings.snapshot().versionPostfixRegex }, { settings.snapshot().versionDisplayMode })
    }
    private val treeComponent: JComponent = consumerTree ?: impactTree!!
    private val treeActionsSlot = JPanel(BorderLayout()).apply { isOpaque = false }
    private val resultsCards = JPanel(CardLayout())

    // Hints
    private val hints = ToolWindowHints()
    internal val statusBanner: StatusBanner = hints.channel("status", 30)
    internal val localScanWarning: StatusBanner = hints.channel("scan", 20)
    private val installHint: StatusBanner = hints.channel("install", 10)

    // Header
    internal val projectStatus = ProjectStatusPanel(UpdateProjectInfoLayoutRef(this))
    private val settingsAction = IdeAction(BrilaVioBundle.message("toolbar.settings"), AllIcons.General.Settings, ::openSettings) { true }
        .let { action -> ActionButton(action, action.templatePresentation.clone(), "BrilaVio.Header", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE) }
    internal val projectInfoHeader = ProjectInfoHeader(
        settingsAction,
        projectStatus,
        { screenState.currentProject },
        OpenPackageJsonRef(this),
    )
    internal val summaryLabel = JBLabel().apply {
        foreground = UIUtil.getContextHelpForeground()
    }
    private val scanProgress = ScanProgressPanel(consumerMode, ToggleRegistryRefreshRef(this))

    // Filter row
    private val searchField = SearchTextField(false)
    private val branchCombo = JComboBox<String>().apply {
        isEditable = true
        editor = BranchFilterComboEditor()
    }
    private val servicesButton = JButton(BrilaVioBundle.message("filter.services"))
    private val consumerTypesButton = JButton(BrilaVioBundle.message("filter.consumer.types"))
    private val showMissingCheckBox = JBCheckBox(BrilaVioBundle.message("filter.show.missing"))
    private var consumerTypeFilter = ConsumerTypeFilter()
    private val filtersPanel = JPanel(ResponsiveToolbarLayout(searchField, JBUI.scale(220), JBUI.scale(6), JBUI.scale(4)))

    // Journal and publication
    internal val recursivePublicationJournal = RecursivePublicationJournalPanel(::stopRecursivePublication, ::continueRecursivePublication)
    internal var publishingProjectPath: Path? = null
    internal var recursivePublicationJob: Job? = null
    private var recursivePublicationSession: RecursivePublicationSession? = null
    private var installing = false
    private var publicationCheck: Job? = null
    private var publicationCheckedFor: CurrentProjectInfo? = null
    private var tabsShowJournal: (() -> Unit)? = null

    // Menus
    private val gitBranches = GitBranchesActionGroupFactory(this)
    private val actionsGroups = DependencyActionsGroupFactory(gitBranches, this)
    private val nativeGit = NativeGitBranchActions(project, this)
    private val manifestNavigation = PackageManifestNavigation(project, this)

    private val resultsPanel = JPanel(BorderLayout())
    private val toolbar: DependencyToolWindowActions = DependencyToolWindowActions(
        resultsPanel,
        ::toolbarState,
        { refresh() },
        ReloadRegistryVersionsAction(this),
        ::setAutoInstall,
        { install(DependencyProjectActions.InstallMode.NORMAL) },
        { install(DependencyProjectActions.InstallMode.CLEAN) },
        PublishNpmPackageAction(this),
        ToggleResultsViewAction(this),
        { showDependencySourceLegend(toolbar.component, consumerMode) },
        ChooseRecursivePublicationProjectsAction(this),
    )
    private val resultsHeader = ResultsTableHeader(table.columnModel, toolbar.component)
    private val detailsController = DependencyDetailsController(
        project,
        consumerMode,
        screenState.dependencyTree,
        resultsCards,
        { tableModel.allItems() },
        scope,
        { screenState.currentProject },
        ShowConsumerGraphNodeRef(this),
    )

    init {
        configureTable()
        configureFilters()
        resultsCards.add(JBScrollPane(table), LIST_CARD)
        resultsCards.add(JPanel(BorderLayout()).apply {
            add(treeActionsSlot, BorderLayout.NORTH)
            add(treeComponent, BorderLayout.CENTER)
        }, TREE_CARD)
        resultsPanel.add(JPanel(BorderLayout()).apply {
            add(hints, BorderLayout.NORTH)
            add(filtersPanel, BorderLayout.CENTER)
            add(JPanel(BorderLayout()).apply {
                add(resultsHeader.overflow, BorderLayout.NORTH)
                add(recursivePublicationJournal, BorderLayout.CENTER)
            }, BorderLayout.SOUTH)
        }, BorderLayout.NORTH)
        resultsPanel.add(detailsController.component, BorderLayout.CENTER)

        // Hover tooltips for table rows and tree rows, each opening the details pane.
        Disposer.register(this, DependencyInfoTooltip(table, ::tableItemAt, ShowTableItemDetailsRef(this)))
        val tree = consumerTree?.tree ?: impactTree!!.tree
        Disposer.register(this, DependencyInfoTooltip(tree, ::treeItemAt, ShowTreeItemDetailsRef(this)))

        subscribe()
        if (consumerMode) {
            autoInstallService.observe(
                this,
                // Phase and deferral reach the toolbar through AutoInstallStatusService.TOPIC.
                onPhaseChanged = {},
                onStarted = { current -> autoInstallTicket = installFeedback.started(current.root) },
                onCompleted = { result ->
                    installFeedback.completed(autoInstallTicket, result.exitCode == 0)
                    autoInstallTicket = null
                },
                onStopped = {
                    installFeedback.completed(autoInstallTicket, false)
                    autoInstallTicket = null
                },
                onDeferred = {},
                onInstalled = { refresh() },
            )
        }
        installFeedback.setAutomatic(autoInstallStatus.state.enabled)
        showDefaultEmptyText()
        refresh()
    }

    private fun configureTable() {
        table.rowSorter = sorter
        table.tableHeader = resultsHeader
        table.rowHeight = JBUI.scale(40)
        table.setShowGrid(false)
        val searchQuery = { screenState.filters.searchQuery }
        val columns = table.columnModel
        columns.getColumn(0).cellRenderer = ProjectRenderer(searchQuery)
        columns.getColumn(1).cellRenderer = VersionRenderer(
            { settings.snapshot().versionPostfixRegex },
            searchQuery,
            { settings.snapshot().versionDisplayMode },
        )
        columns.getColumn(2).cellRenderer = BranchRenderer(searchQuery)
        columns.getColumn(3).cellRenderer = ButtonRenderer(::isViewRowBusy)
        columns.getColumn(3).cellEditor = PopupButtonEditor(::isViewRowBusy) { viewRow, _ ->
            val modelRow = table.convertRowIndexToModel(viewRow)
            tableSelectionController.selectForPopup(modelRow)
            // The editor's button leaves the table once editing stops, so the menu is anchored to the cell.
            val cell = table.getCellRect(viewRow, 3, true)
            showActionsMenu(tableModel.getItem(modelRow), tableSelectionController.selectedItems(), table, cell.x, cell.y + cell.height)
        }
        columns.getColumn(0).preferredWidth = JBUI.scale(320)
        columns.getColumn(1).preferredWidth = JBUI.scale(160)
        columns.getColumn(2).preferredWidth = JBUI.scale(160)
        columns.getColumn(3).preferredWidth = JBUI.scale(36)
        columns.getColumn(3).maxWidth = JBUI.scale(48)
        table.selectionModel.addListSelectionListener { event ->
            if (!event.valueIsAdjusting && !tableSelectionController.isUpdatingSelection) showSelectionDetails()
        }
        val mouse = object : MouseAdapter() {
            override fun mouseMoved(event: MouseEvent) {
                val row = table.rowAtPoint(event.point)
                val column = table.columnAtPoint(event.point)
                val openHit = isPathOpenIconHit(row, column, event.x)
                if (table.getClientProperty(HOVER_ROW_PROPERTY) != row ||
                    table.getClientProperty(HOVER_COLUMN_PROPERTY) != column ||
                    table.getClientProperty(HOVER_PATH_OPEN_PROPERTY) != openHit
                ) {
                    table.putClientProperty(HOVER_ROW_PROPERTY, row)
                    table.putClientProperty(HOVER_COLUMN_PROPERTY, column)
                    table.putClientProperty(HOVER_PATH_OPEN_PROPERTY, openHit)
                    table.cursor = Cursor.getPredefinedCursor(if (openHit) Cursor.HAND_CURSOR else Cursor.DEFAULT_CURSOR)
                    table.repaint()
                }
            }

            override fun mouseExited(event: MouseEvent) {
                table.putClientProperty(HOVER_ROW_PROPERTY, null)
                table.putClientProperty(HOVER_COLUMN_PROPERTY, null)
                table.putClientProperty(HOVER_PATH_OPEN_PROPERTY, null)
                table.cursor = Cursor.getDefaultCursor()
                table.repaint()
            }

            override fun mouseClicked(event: MouseEvent) {
                if (!SwingUtilities.isLeftMouseButton(event)) return
                val row = table.rowAtPoint(event.point)
                val column = table.columnAtPoint(event.point)
                if (row < 0) return
                val item = tableModel.getItem(table.convertRowIndexToModel(row))
                when {
                    event.clickCount == 1 && isPathOpenIconHit(row, column, event.x) -> openItem(item)
                    event.clickCount == 2 -> detailsController.reveal(item)
                }
            }
        }
        table.addMouseListener(mouse)
        table.addMouseMotionListener(mouse)
    }

    private fun configureFilters() {
        filtersPanel.isOpaque = false
        filtersPanel.border = JBUI.Borders.empty(4, 0)
        searchField.textEditor.emptyText.text = BrilaVioBundle.message("filter.search")
        searchField.textEditor.document.addDocumentListener(documentListener {
            screenState.filters.searchQuery = searchField.text
            applyFilters()
        })
        (branchCombo.editor.editorComponent as? JTextField)?.document?.addDocumentListener(documentListener {
            if (!screenState.filters.isRebuildingBranchFilter) {
                val text = (branchCombo.editor.editorComponent as JTextField).text.trim()
                screenState.filters.selectedBranch = text.ifEmpty { allBranchesLabel }
                applyFilters()
            }
        })
        branchCombo.addActionListener {
            if (!screenState.filters.isRebuildingBranchFilter) {
                screenState.filters.selectedBranch = (branchCombo.selectedItem as? String)?.trim()?.ifEmpty { null } ?: allBranchesLabel
                applyFilters()
            }
        }
        servicesButton.addActionListener { showServicesFilter() }
        consumerTypesButton.addActionListener { showConsumerTypeFilter() }
        showMissingCheckBox.addActionListener {
            screenState.filters.showProjectsWithoutTarget = showMissingCheckBox.isSelected
            applyFilters()
        }
        filtersPanel.add(searchField)
        filtersPanel.add(branchCombo)
        filtersPanel.add(servicesButton)
        if (consumerMode) filtersPanel.add(consumerTypesButton) else filtersPanel.add(showMissingCheckBox)
        filtersPanel.add(summaryLabel)
        filtersPanel.addComponentListener(FiltersPanelResizeListener(filtersPanel))
    }

    private fun subscribe() {
        val app = ApplicationManager.getApplication().messageBus.connect(this)
        app.subscribe(BrilaVioSettingsService.VERSION_PRESENTATION_CHANGED, Runnable {
            ui {
                table.repaint()
                consumerTree?.refreshPresentation()
                impactTree?.refreshPresentation()
            }
        })
        app.subscribe(BrilaVioSettingsService.EXCLUSIONS_CHANGED, Runnable {
            ui { refreshCoordinator.replaceAutoRefresh(scope.launch(Dispatchers.EDT) { delayedForcedRefresh() }) }
        })
        app.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun after(events: List<VFileEvent>) {
                ui { filesChanged(events) }
            }
        })
        val bus = project.messageBus.connect(this)
        bus.subscribe(LocalScanApprovalListener.TOPIC, object : LocalScanApprovalListener {
            override fun scanApproved(root: String) {
                ui {
                    screenState.confirmedScanRoot = root
                    screenState.pendingScanConfirmationRoot = null
                    localScanWarning.isVisible = false
                    refresh()
                }
            }
        })
        bus.subscribe(AutoInstallStatusService.TOPIC, AutoInstallStatusService.Listener {
            ui {
                installFeedback.setAutomatic(autoInstallStatus.state.enabled)
                toolbar.update()
            }
        })
    }

    /**
     * Dependency inputs that change under the project or the projects root schedule a delayed
     * refresh; a changed manifest of the current project also marks its install as outdated.
     */
    private fun filesChanged(events: List<VFileEvent>) {
        if (recursivePublicationJob != null) return
        val paths = events.mapNotNull { event -> runCatching { Path.of(event.path).toAbsolutePath().normalize() }.getOrNull() }
            .filter { it.fileName?.toString() in AutoInstallInputs.INPUT_FILES && it.none { part -> part.toString() == "node_modules" } }
        if (paths.isEmpty()) return
        val roots = listOfNotNull(
            project.basePath,
            settings.effectiveProjectsRootDirectory(project).takeIf { !consumerMode && it.isNotBlank() },
        ).map { Path.of(it).toAbsolutePath().normalize() }
        if (paths.none { path -> roots.any(path::startsWith) }) return
        val manifest = screenState.currentProject?.root?.resolve("package.json")?.toAbsolutePath()?.normalize()
        if (manifest != null && manifest in paths) installFeedback.changed()
        refreshCoordinator.replaceAutoRefresh(scope.launch(Dispatchers.EDT) { delayedFileRefresh() })
    }

    fun surfaceForTabs(showJournal: () -> Unit): DependencyToolWindowSurface {
        tabsShowJournal = showJournal
        val journalContent = autoInstallService.journalContent
        if (journalContent.componentCount == 0) journalContent.add(journal.component, BorderLayout.CENTER)
        return DependencyToolWindowSurface(
            header = projectInfoHeader.component,
            results = resultsPanel,
            journal = journalContent,
            progress = scanProgress,
        )
    }

    /**
     * Runs block on the UI thread, at once when already there. A block tagged with a generation is
     * dropped once a newer refresh has started, and every block is dropped after dispose.
     */
    internal fun ui(generation: Long? = null, block: () -> Unit) {
        val run = {
            if (!disposed && (generation == null || refreshCoordinator.isCurrent(generation))) block()
        }
        if (SwingUtilities.isEventDispatchThread()) run() else ApplicationManager.getApplication().invokeLater(run)
    }

    // Refresh

    internal fun refresh(force: Boolean = false, preserveControls: Boolean = false) {
        if (disposed) return
        // Finished registry results are always reused; the pause and the forced reload carry over
        // only when the controls are preserved.
        val snapshot = consumerRegistry.snapshot()?.let { if (preserveControls) it else it.copy(paused = false, force = false) }
        refreshCoordinator.beginRefresh { generation ->
            scope.launch { runScanRefresh(generation, force, snapshot) }
        }
    }

    internal fun reloadRegistryVersions() {
        refresh(force = true)
    }

    internal fun setLoading(value: Boolean) {
        loading = value
        updateConsumerRegistryProgress()
    }

    internal fun refreshConsumerRegistry(
        project: CurrentProjectInfo,
        matches: List<DependencyMatch>,
        generation: Long,
        force: Boolean,
        request: ConsumerRegistryController.Snapshot?,
    ) {
        registryBatcher.clear()
        val names = matches.mapNotNull { it.consumerDependency?.registryName }.distinct()
        val priority = selectedItems().mapNotNullTo(linkedSetOf()) { it.consumerDependency?.registryName }
        consumerRegistry.refresh(project, names, generation, force, preserved = request, priorityNames = priority)
    }

    internal fun applyConsumerInventories(inventories: Map<String, NpmRegistryVersionsService.Inventory>) {
        tableModel.updateItems { item ->
            val info = item.consumerDependency ?: return@updateItems item
            val inventory = info.registryName?.let(inventories::get) ?: return@updateItems item
            item.copy(
                consumerDependency = info.copy(
                    registryState = inventory.state,
                    availableVersions = inventory.versions,
                    distTags = inventory.distTags,
                    registryDiagnostic = inventory.diagnostic,
                ),
            )
        }
        if (treeView) updateTree()
        showSelectionDetails()
    }

    internal fun updateConsumerRegistryProgress() {
        scanProgress.update(loading, consumerRegistry.state)
        toolbar.update()
    }

    internal fun toggleRegistryRefresh() {
        if (consumerRegistry.state.paused) {
            consumerRegistry.resume(screenState.currentProject, refreshCoordinator.currentGeneration())
        } else {
            consumerRegistry.pause()
        }
    }

    // Current project and header

    internal fun setCurrentInfo(info: CurrentProjectInfo?) {
        screenState.currentProject = info
        toolbar.update()
        updateProjectInfoLayout()
    }

    internal fun showCurrentProject(info: CurrentProjectInfo) {
        setCurrentInfo(info)
        projectInfoHeader.title.text = info.name
        projectInfoHeader.version.text = info.version
        projectStatus.updatePackageManagerStatus(info.packageManager, info.conflictingPackageManagerLockfiles)
        installFeedback.configure(info.root)
        updateAutoInstallStatus()
        updatePublishableStatus(info)
    }

    internal fun updateProjectInfoLayout() {
        projectInfoHeader.updateLayout()
    }

    /** Checks whether the current version of a package that can be published is in the registry. */
    internal fun updatePublishableStatus(info: CurrentProjectInfo?) {
        if (info != null && info == publicationCheckedFor) return
        publicationCheck?.cancel()
        publicationCheckedFor = info
        if (info == null || consumerMode || info.publishability == Publishability.PRIVATE) {
            projectStatus.showPublicationStatus(null)
            return
        }
        publicationCheck = scope.launch(Dispatchers.IO) {
            val result = runInterruptible { checkPublication(info) }
            ui { if (screenState.currentProject == info && publishingProjectPath == null) projectStatus.showPublicationStatus(result.status) }
        }
    }

    private fun checkPublication(info: CurrentProjectInfo): NpmPublicationStatusService.CheckResult =
        NpmPublicationStatusService.check(
            project,
            info.root,
            info.detectedPackageManagerName,
            info.packageManager?.version,
            info.name,
            info.version,
            info.registry,
        )

    internal fun openCurrentPackageJson(selectVersion: Boolean) {
        val current = screenState.currentProject ?: return
        val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(current.root.resolve("package.json")) ?: return
        manifestNavigation.open(file, selectVersion)
    }

    private fun openSettings() {
        ShowSettingsUtil.getInstance().showSettingsDialog(
            project,
            if (consumerMode) ConsumerSettingsConfigurable::class.java else DependenciesSettingsConfigurable::class.java,
        )
    }

    internal fun showJournal() {
        tabsShowJournal?.invoke() ?: openDependencyToolWindow(project, DependencyToolWindowTab.JOURNAL)
    }

    // Auto-install and install

    private fun setAutoInstall(enabled: Boolean) {
        PropertiesComponent.getInstance(project).setValue(AutoInstallStatusService.ENABLED_PROPERTY, enabled, false)
        autoInstallStatus.update(enabled = enabled)
        autoInstallService.controller.setEnabled(enabled)
    }

    internal fun updateAutoInstallStatus() {
        if (!consumerMode) return
        val current = screenState.currentProject
        autoInstallService.controller.configure(current)
        autoInstallStatus.update(available = current != null)
    }

    internal fun updateInstallHint() {
        if (!installFeedback.showInstallHint) {
            installHint.isVisible = false
            return
        }
        installHint.showHint(
            BrilaVioBundle.message("install.hint.title"),
            BrilaVioBundle.message("install.hint.details"),
            BrilaVioBundle.message("toolbar.install"),
            { install(DependencyProjectActions.InstallMode.NORMAL) },
            DismissInstallFeedbackRef(installFeedback),
        )
        installHint.isVisible = true
    }

    private fun install(mode: DependencyProjectActions.InstallMode) {
        val current = screenState.currentProject ?: return
        if (installing || !screenState.actions.start(setOf(current.root), false)) return
        installing = true
        updateActionBusyState()
        val ticket = installFeedback.started(current.root)
        scope.launch(Dispatchers.IO) {
            var log: DependencyProjectActions.ActionExecutionLog? = null
            var entry: JournalEntryPanel? = null
            try {
                entry = journal.startJournalEntry(
                    journalTitle(
                        BrilaVioBundle.message(if (mode == DependencyProjectActions.InstallMode.CLEAN) "toolbar.install.clean" else "toolbar.install"),
                        current.name,
                    ),
                )
                log = DependencyProjectActions.installProjectDependencies(
                    ideProject = project,
                    current = current,
                    mode = mode,
                    outputSink = { chunk -> journal.appendJournalPayload(entry, chunk) },
                )
                journal.completeActionLog(entry, log)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                journal.completeJournalEntry(entry, "${journalTitle(current.name)} · exit -1", error.message.orEmpty())
            } finally {
                val result = log
                ui {
                    installing = false
                    installFeedback.completed(ticket, result?.exitCode == 0)
                    screenState.actions.finish(setOf(current.root), false)
                    updateActionBusyState()
                    if (result == null || result.exitCode != 0) {
                        InstallFailureNotifier.notify(
                            project,
                            false,
                            result?.output ?: BrilaVioBundle.message("notification.unknown.error"),
                            ShowJournalFromNotificationRef(this@DependencyToolWindowPanel),
                        )
                    }
                    refresh()
                }
            }
        }
    }

    // Toolbar

    private fun toolbarState(): DependencyToolWindowActions.State {
        val current = screenState.currentProject
        val status = autoInstallStatus.state
        val publishable = current != null && current.publishability != Publishability.PRIVATE
        val idle = screenState.actions.canStart(false) && recursivePublicationJob == null
        return DependencyToolWindowActions.State(
            consumer = consumerMode,
            registryReloadAvailable = consumerMode && current != null && !loading,
            autoInstallAvailable = status.available,
            autoInstallEnabled = status.enabled,
            autoInstallPhase = status.phase,
            treeView = treeView,
            publishing = publishingProjectPath != null,
            canPublish = publishable && publishingProjectPath == null && idle,
            installing = installing,
            canInstall = current != null && !installing && status.phase != AutoInstallController.Phase.RUNNING &&
                screenState.actions.canStart(false) && current.root !in screenState.actions.busyProjectPaths,
            canPublishRecursively = publishable && scanResultsAvailable && publishingProjectPath == null && idle,
        )
    }

    internal fun updateActionBusyState() {
        toolbar.update()
        table.repaint()
    }

    // Results, filters and empty text

    internal fun showDefaultEmptyText() {
        setResultsEmptyText(BrilaVioBundle.message(if (consumerMode) "results.empty.consumer" else "results.empty.used.by"))
    }

    internal fun setResultsEmptyText(text: String) {
        emptyText.text = text
    }

    internal fun showScanConfirmationEmptyText(projectCount: Int, root: Path) {
        setResultsEmptyText(BrilaVioBundle.message("status.scan.confirmation.empty", projectCount, root.toString()))
    }

    /** Refills the branch and service choices from the rows, keeping what is still offered. */
    internal fun rebuildFilters(matches: List<DependencyMatch>) {
        val filters = screenState.filters
        filters.isRebuildingBranchFilter = true
        try {
            val selected = filters.selectedBranch
            branchCombo.removeAllItems()
            branchCombo.addItem(allBranchesLabel)
            matches.map { it.branch }.filter(String::isNotBlank).distinct().sorted().forEach(branchCombo::addItem)
            branchCombo.selectedItem = selected
        } finally {
            filters.isRebuildingBranchFilter = false
        }
        filters.allServices = matches.map { it.projectName }.distinct().sortedWith(String.CASE_INSENSITIVE_ORDER)
        filters.selectedServices.retainAll(filters.allServices.toSet())
        applyFilters()
    }

    private fun applyFilters() {
        val filter = screenState.filters.createFilter(allBranchesLabel)
            .copy(consumerTypes = consumerTypeFilter.takeIf { consumerMode })
        sorter.rowFilter = ApplyFiltersRowFilter(filter)
        val selectedServices = screenState.filters.selectedServices.size
        servicesButton.text = if (selectedServices == 0) {
            BrilaVioBundle.message("filter.services")
        } else {
            BrilaVioBundle.message("filter.services.selected", selectedServices)
        }
        val items = tableModel.allItems()
        val base = if (consumerMode) {
            consumerSummary(items)
        } else {
            BrilaVioBundle.message("dependency.summary", items.count { it.matchType != MatchType.NOT_FOUND }, screenState.currentProject?.name.orEmpty())
        }
        summaryLabel.text = if (filter.isActive) "$base · ${BrilaVioBundle.message("filter.summary.shown", table.rowCount)}" else base
        if (treeView) updateTree()
        table.repaint()
        filtersPanel.revalidate()
    }

    private fun showServicesFilter() {
        val filters = screenState.filters
        val panel = ServicesFilterPanel(filters.allServices, filters.selectedServices.toSet())
        val popup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(panel, panel.getSearchEditor())
            .setRequestFocus(true)
            .createPopup()
        panel.onApply = { selected ->
            filters.selectedServices.clear()
            filters.selectedServices.addAll(selected)
            applyFilters()
            popup.cancel()
        }
        popup.showUnderneathOf(servicesButton)
    }

    private fun showConsumerTypeFilter() {
        val panel = ConsumerTypeFilterPanel(consumerTypeFilter)
        val popup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(panel, null)
            .setRequestFocus(true)
            .createPopup()
        panel.onApply = { selected ->
            consumerTypeFilter = selected
            applyFilters()
            popup.cancel()
        }
        popup.showUnderneathOf(consumerTypesButton)
    }

    /** The model rows that pass the filters, in view order. */
    private fun visibleItems(): List<DependencyMatch> =
        (0 until table.rowCount).map { tableModel.getItem(table.convertRowIndexToModel(it)) }

    private fun updateTree() {
        val items = tableModel.allItems()
        val visible = visibleItems().mapTo(linkedSetOf()) { it.projectPath }
        consumerTree?.setItems(items, visible, screenState.filters.searchQuery)
        impactTree?.setItems(screenState.currentProject, items, visible, screenState.filters.searchQuery)
    }

    internal fun toggleResultsView() {
        val selected = selectedItems()
        treeView = !treeView
        (resultsCards.layout as CardLayout).show(resultsCards, if (treeView) TREE_CARD else LIST_CARD)
        resultsHeader.showTreeActions(if (treeView) treeActionsSlot else null)
        if (treeView) {
            updateTree()
            selected.forEachIndexed { index, item -> selectTreeRow(item.projectPath, index > 0) }
        } else {
            table.clearSelection()
            selected.forEach { item -> selectTableRow(item, additive = true) }
        }
        showSelectionDetails()
        toolbar.update()
    }

    // Selection and details

    private fun selectedItems(): List<DependencyMatch> =
        if (treeView) consumerTree?.selectedItems() ?: impactTree!!.selectedItems() else tableSelectionController.selectedItems()

    private fun showSelectionDetails() {
        val item = selectedItems().singleOrNull()
        item?.consumerDependency?.registryName?.let(consumerRegistry::prioritize)
        detailsController.show(item)
    }

    internal fun showItemDetails(item: DependencyMatch) {
        if (treeView) selectTreeRow(item.projectPath, false) else selectTableRow(item, additive = false)
        detailsController.reveal(item)
    }

    internal fun showConsumerGraphNode(nodeId: String) {
        val item = tableModel.allItems().firstOrNull { nodeId in it.consumerDependency?.lockfileNodeIds.orEmpty() } ?: return
        showItemDetails(item)
    }

    private fun selectTableRow(item: DependencyMatch, additive: Boolean) {
        val modelRow = tableModel.allItems().indexOfFirst { it.projectPath == item.projectPath }
        if (modelRow < 0) return
        val viewRow = table.convertRowIndexToView(modelRow)
        if (viewRow < 0) return
        if (additive) table.addRowSelectionInterval(viewRow, viewRow) else table.setRowSelectionInterval(viewRow, viewRow)
        table.scrollRectToVisible(table.getCellRect(viewRow, 0, true))
    }

    private fun selectTreeRow(path: Path, additive: Boolean) {
        consumerTree?.selectRow(path, additive)
        impactTree?.selectRow(path, additive)
    }

    private fun tableItemAt(event: MouseEvent): DependencyMatch? {
        val row = table.rowAtPoint(event.point)
        return if (row < 0) null else tableModel.getItem(table.convertRowIndexToModel(row))
    }

    private fun treeItemAt(event: MouseEvent): DependencyMatch? =
        consumerTree?.itemAt(event.point) ?: impactTree?.itemAt(event.point)

    /** True when x falls on the open icon that ProjectRenderer draws at 6..30 scaled pixels of a project cell. */
    internal fun isPathOpenIconHit(row: Int, column: Int, x: Int): Boolean {
        if (row < 0 || column < 0 || row >= table.rowCount || table.convertColumnIndexToModel(column) != 0) return false
        val consumer = tableModel.getItem(table.convertRowIndexToModel(row)).consumerDependency
        if (consumer != null && consumer.localProjects.isEmpty()) return false
        val offset = x - table.getCellRect(row, column, false).x
        return offset in JBUI.scale(6)..JBUI.scale(30)
    }

    private fun isViewRowBusy(viewRow: Int): Boolean =
        viewRow in 0 until table.rowCount &&
            tableModel.getItem(table.convertRowIndexToModel(viewRow)).projectPath in screenState.actions.busyProjectPaths

    /** Consumer rows open their first local checkout; other rows open their project. */
    private fun openItem(item: DependencyMatch) {
        val path = item.consumerDependency?.let { it.localProjects.firstOrNull()?.path ?: return } ?: item.projectPath
        DependencyProjectActions.openOrFocusProject(path)
    }

    // Menus

    internal fun showTableContextMenu(event: MouseEvent) {
        val row = table.rowAtPoint(event.point)
        if (row < 0) return
        val modelRow = table.convertRowIndexToModel(row)
        tableSelectionController.selectForPopup(modelRow)
        showActionsMenu(tableModel.getItem(modelRow), tableSelectionController.selectedItems(), table, event.x, event.y)
    }

    private fun showTreeActions(item: DependencyMatch, component: Component, point: java.awt.Point) {
        showActionsMenu(item, selectedItems(), component, point.x, point.y)
    }

    private fun showActionsMenu(item: DependencyMatch, selected: List<DependencyMatch>, component: Component, x: Int, y: Int) {
        if (consumerMode) {
            showPopup(
                ConsumerUpdateActionsGroupFactory.create(selected.ifEmpty { listOf(item) }, UpdateConsumerVersionsRef(this), ::chooseConsumerVersion),
                component,
                x,
                y,
            )
            return
        }
        val dependencyName = screenState.currentProject?.name ?: return
        // The git snapshot runs git, so it is read off the UI thread before the menu opens.
        scope.launch(Dispatchers.IO) {
            val snapshot = GitWorkspaceService.repositorySnapshot(item.projectPath)
            ui {
                if (component.isShowing) showPopup(actionsGroups.create(item, dependencyName, selected, snapshot), component, x, y)
            }
        }
    }

    private fun showPopup(group: DefaultActionGroup, component: Component, x: Int, y: Int) {
        val menu = ActionManager.getInstance().createActionPopupMenu("BrilaVio.Results", group)
        menu.setTargetComponent(table)
        menu.component.show(component, x, y)
    }

    override fun configuredActions(): List<ConfiguredActionState> = settings.effectiveActions()

    override fun canStart(parallel: Boolean, items: List<DependencyMatch>): Boolean =
        screenState.actions.canStart(parallel) && items.none { it.projectPath in screenState.actions.busyProjectPaths }

    override fun openProject(item: DependencyMatch) = openItem(item)

    override fun openProject(path: Path) = DependencyProjectActions.openOrFocusProject(path)

    override fun attachProjects(items: List<DependencyMatch>) {
        val paths = items.mapTo(linkedSetOf()) { it.projectPath }
        if (!screenState.actions.start(paths, false)) return
        updateActionBusyState()
        scope.launch(Dispatchers.EDT) {
            try {
                attachToIdeProject(items)
            } finally {
                screenState.actions.finish(paths, false)
                updateActionBusyState()
            }
        }
    }

    override fun canAttach(item: DependencyMatch): Boolean =
        ProjectAttachProcessor.getProcessor(project, item.projectPath, null) != null

    override fun excludeDirectories(paths: List<Path>) {
        io.brilavio.ui.actions.excludeDirectories(project, paths)
    }

    override fun createBranches(items: List<DependencyMatch>) {
        val repositories = try {
            nativeGit.repositories(items)
        } catch (error: Exception) {
            Messages.showErrorDialog(project, error.message.orEmpty(), BrilaVioBundle.message("git.new.branch"))
            return
        }
        val paths = items.mapTo(linkedSetOf()) { it.projectPath }
        nativeGit.showCreateBranch(
            repositories,
            "",
            {
                screenState.actions.start(paths, false).also { if (it) updateActionBusyState() }
            },
            {
                ui {
                    screenState.actions.finish(paths, false)
                    updateActionBusyState()
                    refreshProjects(paths)
                }
            },
        )
    }

    override fun canPublishRecursively(items: List<DependencyMatch>): Boolean =
        toolbarState().canPublishRecursively && canStart(false, items)

    override fun publishRecursively(items: List<DependencyMatch>) {
        val current = screenState.currentProject ?: return
        if (recursivePublicationJob != null) return
        val state = settings.snapshot()
        val includeUntracked = state.includeUntrackedFilesInDirty
        scope.launch(Dispatchers.IO) {
            val targetGit = GitWorkspaceService.readState(current.root, includeUntracked)
            val plan = RecursivePublicationPlanner.build(current, items, targetGit)
            val session = RecursivePublicationSession(
                plan,
                NpmPublishTagSuggester.suggest(targetGit.branch, state.npmPublishTagRegex),
                includeUntracked,
                state.npmPublishCommand,
            )
            val gitStates = readGitStates(session, includeUntracked)
            ui { reviewRecursivePublication(session, gitStates) }
        }
    }

    override fun clearSelection() {
        table.clearSelection()
        consumerTree?.tree?.clearSelection()
        impactTree?.tree?.clearSelection()
    }

    /**
     * Asks for the action's arguments, then runs it for every applicable item off the UI thread,
     * with one journal entry per project.
     */
    override fun execute(action: ConfiguredActionState, items: List<DependencyMatch>, dependencyName: String, bulk: Boolean) {
        val targets = DependencyActionPolicy.applicableItems(action, items)
        if (targets.isEmpty()) return
        val arguments = ConfiguredActionArgumentPrompter(project).prompt(action) ?: return
        val paths = targets.mapTo(linkedSetOf()) { it.projectPath }
        if (!screenState.actions.start(paths, action.parallel)) return
        updateActionBusyState()
        val targetVersion = screenState.currentProject?.version
        scope.launch(Dispatchers.IO) {
            var failure: String? = null
            try {
                when {
                    action.builtInId == BrilaVioSettingsService.SET_TARGET_VERSION_ACTION_ID ->
                        failure = setTargetVersions(action, targets, dependencyName, targetVersion)
                    bulk -> {
                        val entries = targets.associate { it.projectPath to journal.startJournalEntry(journalTitle(action.name, it.projectName)) }
                        DependencyProjectActions.executeBulkConfiguredAction(
                            ideProject = project,
                            dependencyName = dependencyName,
                            action = action,
                            items = targets,
                            arguments = arguments,
                            logSink = { log -> journal.completeActionLog(entries[log.projectPath], log) },
                            outputSink = { item, chunk -> journal.appendJournalPayload(entries[item.projectPath], chunk) },
                        )
                    }
                    else -> {
                        val item = targets.first()
                        val entry = journal.startJournalEntry(journalTitle(action.name, item.projectName))
                        val (exitCode, output) = DependencyProjectActions.executeConfiguredAction(
                            ideProject = project,
                            item = item,
                            dependencyName = dependencyName,
                            action = action,
                            arguments = arguments,
                            logSink = { log -> journal.completeActionLog(entry, log) },
                            outputSink = { chunk -> journal.appendJournalPayload(entry, chunk) },
                        )
                        if (exitCode != 0) failure = output
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failure = error.message ?: error.javaClass.simpleName
                journal.appendConsole("${journalTitle(action.name)} · exit -1\nOutput:\n$failure")
            } finally {
                val message = failure
                ui {
                    screenState.actions.finish(paths, action.parallel)
                    updateActionBusyState()
                    if (message != null) showFailure(BrilaVioBundle.message("notification.action.failed", action.name), message)
                    refreshProjects(paths)
                }
            }
        }
    }

    /** The built-in action: points each project's declaration of the package at its current version. */
    private fun setTargetVersions(
        action: ConfiguredActionState,
        items: List<DependencyMatch>,
        dependencyName: String,
        targetVersion: String?,
    ): String? {
        var failure: String? = null
        items.forEach { item ->
            val title = journalTitle(action.name, item.projectName)
            val entry = journal.startJournalEntry(title)
            val result = targetVersion?.let { DependencyProjectActions.setDependencyTargetVersion(item.projectPath, dependencyName, it) }
                ?: Result.failure(IllegalStateException(BrilaVioBundle.message("status.package.missing")))
            result.fold(
                { changed ->
                    journal.completeJournalEntry(
                        entry,
                        "$title · exit 0",
                        if (changed) "$dependencyName → $targetVersion" else "$dependencyName already matches $targetVersion",
                    )
                },
                { error ->
                    failure = error.message ?: error.javaClass.simpleName
                    journal.completeJournalEntry(entry, "$title · exit 1", failure.orEmpty())
                },
            )
        }
        return failure
    }

    /** Rescans only the given projects in Used By mode; consumer mode rescans everything. */
    private fun refreshProjects(paths: Set<Path>) {
        if (consumerMode) {
            refresh()
            return
        }
        val info = screenState.currentProject ?: return
        val generation = refreshCoordinator.currentGeneration()
        scope.launch {
            val updated = paths.mapNotNull { path ->
                try {
                    path to scanController.refreshProject(info, path)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    logger.warn("Project refresh failed", error)
                    null
                }
            }
            ui {
                if (!refreshCoordinator.isCurrent(generation)) return@ui
                tableSelectionController.preserveSelection {
                    updated.forEach { (path, match) -> tableModel.replaceOrRemove(path, match) }
                }
                rebuildFilters(tableModel.allItems())
            }
        }
    }

    private fun showFailure(title: String, details: String) {
        statusBanner.showError(
            title,
            details.ifBlank { BrilaVioBundle.message("notification.unknown.error") },
            BrilaVioBundle.message("notification.install.show.journal"),
            ShowJournalFromBannerRef(this),
        )
        statusBanner.isVisible = true
    }

    // Git branch menu

    override fun switchLocal(item: DependencyMatch, branch: String) {
        runGit(item, listOf("checkout", branch))
    }

    override fun switchRemote(item: DependencyMatch, branch: String, localName: String, localExists: Boolean) {
        runGit(item, if (localExists) listOf("checkout", localName) else listOf("checkout", "--track", "-b", localName, branch))
    }

    override fun createBranch(item: DependencyMatch) {
        createBranches(listOf(item))
    }

    /** Adds a worktree next to the item's checkout, on an existing or a new branch, and opens it. */
    override fun createWorktree(item: DependencyMatch, localBranches: List<String>) {
        val root = GitWorkspaceService.findWorktreeRoot(item.projectPath) ?: return
        val branch = Messages.showInputDialog(
            project,
            BrilaVioBundle.message("git.new.worktree.prompt"),
            BrilaVioBundle.message("git.new.worktree"),
            null,
            "",
            object : InputValidator {
                override fun checkInput(inputString: String?): Boolean = !inputString.isNullOrBlank()
            },
        )?.trim()?.takeIf(String::isNotEmpty) ?: return
        val target = (root.parent ?: root).resolve("${root.fileName}-${branch.replace('/', '-')}")
        val arguments = if (branch in localBranches) {
            listOf("worktree", "add", target.toString(), branch)
        } else {
            listOf("worktree", "add", "-b", branch, target.toString())
        }
        runGit(item, arguments) {
            DependencyProjectActions.openOrFocusProject(target.resolve(root.relativize(item.projectPath.toAbsolutePath().normalize())))
        }
    }

    /** Runs git in the item's checkout with a journal entry, then rescans the project. */
    private fun runGit(item: DependencyMatch, arguments: List<String>, onSuccess: () -> Unit = {}) {
        val root = GitWorkspaceService.findWorktreeRoot(item.projectPath) ?: return
        val paths = setOf(item.projectPath)
        if (!screenState.actions.start(paths, false)) return
        updateActionBusyState()
        scope.launch(Dispatchers.IO) {
            var result: GitCommandRunner.Result? = null
            try {
                val title = journalTitle("git ${arguments.joinToString(" ")}", item.projectName)
                val entry = journal.startJournalEntry(title)
                result = GitCommandRunner.run(root, arguments)
                journal.completeJournalEntry(entry, "$title · exit ${result.exitCode}", result.output)
            } finally {
                val outcome = result
                ui {
                    screenState.actions.finish(paths, false)
                    updateActionBusyState()
                    if (outcome?.isSuccess == true) {
                        onSuccess()
                    } else {
                        showFailure(
                            BrilaVioBundle.message("notification.action.failed", "git ${arguments.first()}"),
                            outcome?.output.orEmpty(),
                        )
                    }
                    refreshProjects(paths)
                }
            }
        }
    }

    // Consumer versions

    internal fun updateSelectedConsumerVersions(items: List<DependencyMatch>, mode: ConsumerUpdateMode) {
        val changes = try {
            ConsumerDependencyVersionEditor.changes(items, mode)
        } catch (error: Exception) {
            showFailure(BrilaVioBundle.message("consumer.update.failed"), error.message.orEmpty())
            return
        }
        val manifest = changes.first().info.ownerRoot.resolve("package.json")
        editManifest(
            manifest,
            "${BrilaVioBundle.message("consumer.update.${mode.key}")} · ${changes.joinToString { "${it.name} → ${it.version}" }}",
        ) { content -> ConsumerDependencyVersionEditor.updateAll(content, changes) }
    }

    /**
     * Opens the version picker for one row. A direct dependency gets the chosen version in its
     * declaration; a transitive one is pinned through resolutions in its resolution manifest.
     */
    private fun chooseConsumerVersion(item: DependencyMatch) {
        val info = item.consumerDependency ?: return
        val name = info.registryName ?: return
        val picker = RegistryVersionPicker(
            info.availableVersions,
            info.distTags,
            info.reference,
            info.resolvedVersions.singleOrNull() ?: info.latestVersion,
            if (info.direct) BrilaVioBundle.message("consumer.version.install.hint") else BrilaVioBundle.message("consumer.version.resolution.hint"),
        )
        picker.onRefresh = {
            val current = screenState.currentProject
            if (current == null) {
                picker.showRefreshError(BrilaVioBundle.message("status.package.missing"))
            } else {
                consumerRegistry.load(current, name, true, refreshCoordinator.currentGeneration()) { inventory ->
                    if (inventory.state == RegistryLoadState.READY) {
                        picker.replaceVersions(inventory.versions, inventory.distTags)
                    } else {
                        picker.showRefreshError(inventory.diagnostic.ifBlank { inventory.state.name })
                    }
                }
            }
        }
        val popup = picker.createPopup(BrilaVioBundle.message("consumer.choose.version.title", item.projectName))
        picker.onChoose = { version ->
            val applied = if (info.direct) {
                editManifest(info.ownerRoot.resolve("package.json"), "${item.projectName} → $version") { content ->
                    ConsumerDependencyVersionEditor.update(content, item.projectName, info, version)
                }
            } else {
                val expectedPins = info.resolutions
                    .filter { it.manifestPath == info.resolutionManifest && it.selector in setOf(item.projectName, "**/${item.projectName}") }
                    .associate { it.selector to it.reference }
                editManifest(info.resolutionManifest, "resolutions · ${item.projectName} → $version") { content ->
                    ConsumerResolutionEditor.update(content, item.projectName, version, expectedPins)
                }
            }
            if (applied) {
                picker.unpin()
                popup.cancel()
            }
        }
        popup.showCenteredInCurrentWindow(project)
    }

    /** Rewrites a manifest through its document, records the edit in the journal and rescans. */
    private fun editManifest(manifest: Path, description: String, transform: (String) -> String): Boolean {
        val written = try {
            ConsumerManifestDocumentEditor.update(project, manifest, transform)
        } catch (error: Exception) {
            showFailure(BrilaVioBundle.message("consumer.update.failed"), error.message.orEmpty())
            return false
        }
        if (!written) {
            showFailure(BrilaVioBundle.message("consumer.update.failed"), manifest.toString())
            return false
        }
        journal.appendConsole("${journalTitle(description)}\nOutput:\n$manifest")
        installFeedback.changed()
        autoInstallService.controller.manifestEdited(manifest)
        refresh()
        return true
    }

    // Publication

    internal fun publishNpmPackage() {
        val current = screenState.currentProject ?: return
        if (current.publishability == Publishability.PRIVATE || publishingProjectPath != null) return
        val state = settings.snapshot()
        scope.launch(Dispatchers.IO) {
            val branch = GitWorkspaceService.readState(current.root, state.includeUntrackedFilesInDirty).branch
            val suggested = NpmPublishTagSuggester.suggest(branch, state.npmPublishTagRegex)
            ui { startPublication(current, state, suggested) }
        }
    }

    private fun startPublication(current: CurrentProjectInfo, state: BrilaVioSettingsState, suggestedTag: String) {
        val tag = if (state.confirmNpmPublish) {
            Messages.showInputDialog(
                project,
                BrilaVioBundle.message("publish.confirm", current.name, current.version),
                BrilaVioBundle.message("toolbar.publish"),
                null,
                suggestedTag,
                object : InputValidator {
                    override fun checkInput(inputString: String?): Boolean = NpmPublishTagSuggester.isValid(inputString.orEmpty().trim())
                },
            )?.trim() ?: return
        } else {
            suggestedTag
        }
        if (!screenState.actions.start(setOf(current.root), false)) return
        publishingProjectPath = current.root
        updateActionBusyState()
        scope.launch(Dispatchers.IO) {
            val title = journalTitle(BrilaVioBundle.message("toolbar.publish"), "${current.name}@${current.version}")
            var entry: JournalEntryPanel? = null
            var status: NpmPublicationStatusService.Status? = null
            var failure: String? = null
            try {
                entry = journal.startJournalEntry(title)
                val manager = NodeProcessCommandResolver.packageManagerName(project, current.detectedPackageManagerName)
                val managerVersion = current.packageManager?.version
                if (checkPublication(current).status == NpmPublicationStatusService.Status.PUBLISHED) {
                    status = NpmPublicationStatusService.Status.PUBLISHED
                    journal.completeJournalEntry(entry, "$title · exit 0", "Already published in registry")
                } else {
                    val command = PackageManagerCommandFactory.publish(manager, managerVersion, tag, state.npmPublishCommand)
                        ?: error("Cannot select a publish command for ${current.name}")
                    journal.appendJournalPayload(entry, "Command: ${PackageManagerCommandFactory.displayText(command, manager)}\n")
                    val result = ProcessCommandRunner.runPublication(
                        project = project,
                        projectRoot = current.root,
                        detectedManager = current.detectedPackageManagerName,
                        command = command,
                        timeoutSeconds = PUBLISH_TIMEOUT_SECONDS,
                        outputTimeoutSeconds = OUTPUT_TIMEOUT_SECONDS,
                        outputSink = { chunk -> journal.appendJournalPayload(entry, chunk) },
                        environmentOverrides = NpmRegistryResolver.executionEnvironment(
                            current.root,
                            current.name,
                            manager,
                            managerVersion,
                            current.registry,
                        ),
                    )
                    journal.completeJournalEntry(entry, "$title · exit ${result.exitCode}", result.output)
                    if (result.exitCode == 0) {
                        status = checkPublication(current).status
                    } else {
                        failure = result.output
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failure = error.message ?: error.javaClass.simpleName
                journal.completeJournalEntry(entry, "$title · exit -1", failure.orEmpty())
            } finally {
                val published = status
                val message = failure
                ui {
                    publishingProjectPath = null
                    screenState.actions.finish(setOf(current.root), false)
                    published?.let(projectStatus::showPublicationStatus)
                    if (message != null) showFailure(BrilaVioBundle.message("publish.failed"), message)
                    updateActionBusyState()
                }
            }
        }
    }

    internal fun chooseRecursivePublicationProjects() {
        if (consumerMode || recursivePublicationJob != null || screenState.currentProject == null) return
        val candidates = tableModel.allItems().filter { it.matchType != MatchType.NOT_FOUND }
        val dialog = RecursivePublicationProjectsDialog(
            project,
            candidates,
            tableSelectionController.selectedItems().mapTo(linkedSetOf()) { it.projectPath },
        )
        if (!dialog.showAndGet()) return
        publishRecursively(dialog.selectedProjects)
    }

    private fun readGitStates(session: RecursivePublicationSession, includeUntracked: Boolean): Map<Path, GitState> =
        session.plan.packages.associate { it.path to GitWorkspaceService.readState(it.path, includeUntracked) }

    /** Shows the plan; on OK, starts the run for the active packages with auto-install kept quiet. */
    private fun reviewRecursivePublication(session: RecursivePublicationSession, gitStates: Map<Path, GitState>) {
        val current = screenState.currentProject ?: return
        val includeUntracked = settings.snapshot().includeUntrackedFilesInDirty
        recursivePublicationSession = session
        val dialog = RecursivePublicationDialog(
            project,
            session,
            gitStates,
            { item, button -> showPackageGitMenu(item, button) },
            { item, deliver ->
                scope.launch(Dispatchers.IO) {
                    val state = GitWorkspaceService.readState(item.path, includeUntracked)
                    ui { deliver(state) }
                }
            },
        )
        if (!dialog.showAndGet()) return
        session.updateGitStates(dialog.reviewedGitStates)
        val paths = dialog.activePaths
        if (!screenState.actions.start(paths, false)) return
        publishingProjectPath = current.root
        val quietCycle = project.service<AutoInstallSuppression>().suppress(paths)
        updateActionBusyState()
        recursivePublicationJournal.showSession(session, true, "Starting publication")
        recursivePublicationJob = scope.launch { runRecursivePublication(session, quietCycle, paths) }
    }

    /** The Git branch menu of one planned package, anchored on the dialog's button. */
    private fun showPackageGitMenu(item: RecursivePublicationPlanner.Package, button: JButton) {
        val match = tableModel.allItems().firstOrNull { it.projectPath.toAbsolutePath().normalize() == item.path }
            ?: DependencyMatch(
                projectName = item.name,
                projectPath = item.path,
                dependencyVersion = item.currentVersion,
                currentVersion = item.currentVersion,
                branch = item.branch,
                isDirty = item.dirty,
                matchType = MatchType.DIRECT,
                versionDelta = VersionDelta.UNKNOWN,
            )
        scope.launch(Dispatchers.IO) {
            val snapshot = GitWorkspaceService.repositorySnapshot(item.path)
            ui {
                val menu = ActionManager.getInstance().createActionPopupMenu("BrilaVio.Publication", gitBranches.create(match, snapshot))
                menu.setTargetComponent(button)
                menu.component.show(button, 0, button.height)
            }
        }
    }

    private fun stopRecursivePublication() {
        recursivePublicationJob?.cancel()
    }

    private fun continueRecursivePublication() {
        val session = recursivePublicationSession ?: return
        if (recursivePublicationJob != null) return
        val includeUntracked = settings.snapshot().includeUntrackedFilesInDirty
        scope.launch(Dispatchers.IO) {
            runCatching { session.refreshCheckoutVersions() }.onFailure { logger.warn("Cannot reread package versions", it) }
            val gitStates = readGitStates(session, includeUntracked)
            ui { reviewRecursivePublication(session, gitStates) }
        }
    }

    // Large scans

    internal fun showLocalScanWarning(projectCount: Int, root: String): Boolean {
        if (screenState.confirmedScanRoot == root || project.service<LocalScanApprovalState>().isConfirmed(root)) {
            screenState.pendingScanConfirmationRoot = null
            localScanWarning.isVisible = false
            return false
        }
        screenState.pendingScanConfirmationRoot = root
        localScanWarning.showWarning(
            BrilaVioBundle.message("status.scan.confirmation.title"),
            BrilaVioBundle.message("status.scan.confirmation.details", projectCount, root),
            BrilaVioBundle.message("status.scan.confirmation.action"),
            ConfirmLargeScanRef(this),
        )
        localScanWarning.isVisible = true
        return true
    }

    /** Approves the pending root for the project; both panels hear the approval and rescan. */
    internal fun confirmLargeScan() {
        val root = screenState.pendingScanConfirmationRoot ?: return
        project.service<LocalScanApprovalState>().confirm(root)
        project.messageBus.syncPublisher(LocalScanApprovalListener.TOPIC).scanApproved(root)
    }

    private fun journalTitle(vararg parts: String): String =
        "[${LocalTime.now().format(LOG_TIME_FORMATTER)}] ${parts.joinToString(" · ")}"

    private fun documentListener(onChange: () -> Unit) = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = onChange()
        override fun removeUpdate(e: DocumentEvent) = onChange()
        override fun changedUpdate(e: DocumentEvent) = onChange()
    }

    override fun dispose() {
        disposed = true
        refreshCoordinator.dispose()
        registryBatcher.clear()
        publicationCheck?.cancel()
        recursivePublicationJob?.cancel()
        detailsController.dispose()
        scope.cancel()
    }

    private companion object {
        const val LIST_CARD = "list"
        const val TREE_CARD = "tree"
        const val PUBLISH_TIMEOUT_SECONDS = 10L * 60L
        const val OUTPUT_TIMEOUT_SECONDS = 5L
    }
}
