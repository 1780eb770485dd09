/*
 * Shows details for the selected dependency row under a results component, inside a vertical split
 * pane whose divider the code places itself. The bottom panel has a toggle bar with expand and
 * collapse buttons, and below it either a consumer details panel (consumer mode) or a tree of
 * dependency paths. show and reveal swap in content, keeping expanded nodes, selection and scroll
 * position across rebuilds for the same project. Panel height, displayed project and expanded
 * paths live in the shared DependencyTreeState, so they outlive this controller.
 * updateDependencyDivider queues a single layout pass on the UI thread to fit the details height
 * into the pane.
 */
package io.brilavio.ui.paths

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import io.brilavio.BrilaVioBundle
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.DependencyMatch
import io.brilavio.services.DependencyProjectActions
import io.brilavio.services.NpmPackageLinksService
import io.brilavio.services.PackageLinks
import io.brilavio.ui.actions.IdeActions
import io.brilavio.ui.components.SmallActionButton
import io.brilavio.ui.state.DependencyTreeState
import kotlinx.coroutines.CoroutineScope
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.GridBagLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Path
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.SwingConstants
import javax.swing.plaf.basic.BasicSplitPaneUI
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

/**
 * Owns the split pane exposed as component; rows supplies the current result list, and
 * showConsumerGraphNode is called for navigation from tree rows and popup menus.
 */
internal class DependencyDetailsController(
  private val project: Project,
  private val consumerMode: Boolean,
  private val state: DependencyTreeState,
  results: JComponent,
  private val rows: () -> List<DependencyMatch>,
  scope: CoroutineScope,
  currentProject: () -> CurrentProjectInfo?,
  private val showConsumerGraphNode: (String) -> Unit,
  linksLoader: (NpmPackageLinksService.Request) -> PackageLinks = { request ->
    NpmPackageLinksService.load(project, request)
  },
) {
  // Starts with an empty root; show replaces the whole model on each new item.
  private val dependencyPathsTree = Tree(DefaultMutableTreeNode())
  private val dependencyPathsScroll = JBScrollPane(dependencyPathsTree).apply {
    // A zero minimum size lets the split pane shrink the tree to nothing instead of stopping the
    // divider at the tree's natural size.
    minimumSize = Dimension(0, 0)
  }
  // Created only in consumer mode; onContentChanged lets the panel trigger a divider
  // recompute when its own content changes.
  private val consumerDetails = if (consumerMode) {
    ConsumerDetailsPanel(
      project = project,
      scope = scope,
      currentProject = currentProject,
      showPackage = showConsumerGraphNode,
      onContentChanged = ::updateDependencyDivider,
      linksLoader = linksLoader,
    )
  } else {
    null
  }
  private val dependencyDetailsContent = JPanel(BorderLayout()).apply {
    // Exactly one of the two views fills the content area, fixed at construction by consumerMode.
    add(consumerDetails ?: dependencyPathsScroll, BorderLayout.CENTER)
    minimumSize = Dimension(0, 0)
  }
  private val dependencyDetailsToggle = JButton()
  private val expandDependencyPathsButton = SmallActionButton(AllIcons.Actions.Expandall).apply {
    toolTipText = BrilaVioBundle.message("dependency.paths.expand.all")
    addActionListener { expandDependencyPaths() }
  }
  private val collapseDependencyPathsButton = SmallActionButton(AllIcons.Actions.Collapseall).apply {
    toolTipText = BrilaVioBundle.message("dependency.paths.collapse.all")
    addActionListener { collapseDependencyPaths() }
  }
  private val dependencyTreeActionsPanel = JPanel(GridBagLayout()).apply {
    isOpaque = false
    border = JBUI.Borders.empty(0, 2)
    add(expandDependencyPathsButton)
    add(Box.createHorizontalStrut(JBUI.scale(2)))
    add(collapseDependencyPathsButton)
  }
  private val dependencyDetailsPanel = JPanel(BorderLayout())
  // A resizeWeight of 1.0 sends all extra height to the results on top, so the details pane keeps
  // its height when the window resizes; the divider stays at size 0 until content is shown.
  val component: JSplitPane = JSplitPane(JSplitPane.VERTICAL_SPLIT, results, dependencyDetailsPanel).apply {
    setUI(DependencyDetailsSplitPaneUI())
    resizeWeight = 1.0
    isContinuousLayout = true
    background = UIUtil.getPanelBackground()
    border = JBUI.Borders.empty()
    dividerSize = 0
  }
  // Once set, show, reveal and queued divider updates all stop early.
  private var disposed = false
  // Compared in show so a repeated selection of the same visible item skips the rebuild.
  private var displayedDependencyItem: DependencyMatch? = null

  // -1 means no height chosen by the user; a divider double-click stores it, and a drag replaces
  // it with the dragged height.
  private var expandedDependencyPanelHeight: Int
    get() = state.expandedPanelHeight
    set(value) {
      state.expandedPanelHeight = value
    }

  private var displayedDependencyProjectPath: Path?
    get() = state.displayedProjectPath
    set(value) {
      state.displayedProjectPath = value
    }

  // Maps each project path to the keys of tree paths that were expanded, so a project's tree comes
  // back in the same shape.
  private val expandedDependencyPathsByProject
    get() = state.expandedPathsByProject

  // True only while the code sets the divider location, so the property listener does not store
  // that move as a user drag.
  private var applyingDependencyDivider = false
  private var draggingDivider = false
  private var dragStartLocation = -1
  // Ensures many calls in one event cycle produce one queued layout pass.
  private var dividerUpdateQueued = false
  // Concrete paths may have different heights. Reusing the first measured value for
  // the same project prevents selecting another dependency from growing the details
  // pane merely because its alternate graph rendered more rows.
  private var initialDependencyContentHeight: Int? = null

  init {
    configureDependencyDetails()
  }

  private fun configureDependencyDetails() {
    dependencyDetailsPanel.isVisible = false
    dependencyDetailsPanel.minimumSize = Dimension(0, 0)
    dependencyTreeActionsPanel.isVisible = !consumerMode
    val splitUi = component.ui as BasicSplitPaneUI
    // The divider listener tracks drag gestures so that only user moves become the stored height.
    splitUi.divider.addMouseListener(object : MouseAdapter() {
      override fun mousePressed(event: MouseEvent) {
        dragStartLocation = component.dividerLocation
        draggingDivider = true
      }

      override fun mouseReleased(event: MouseEvent) {
        // Persist only when this gesture actually moved the divider.
        if (
          draggingDivider &&
          component.dividerLocation != dragStartLocation &&
          dependencyDetailsContent.isVisible
        ) {
          // Stored height is whatever sits below the divider; a 600px pane with the divider at 400
          // and size 5 stores 195.
          expandedDependencyPanelHeight = component.height -
            component.dividerLocation - component.dividerSize
        }
        draggingDivider = false
      }

      override fun mouseClicked(event: MouseEvent) {
        if (event.clickCount == 2) {
          // Resetting both the chosen height and the cached measured height makes the next update
          // size the panel from fresh content again.
          expandedDependencyPanelHeight = -1
          initialDependencyContentHeight = null
          updateDependencyDivider()
        }
      }
    })
    component.addComponentListener(object : ComponentAdapter() {
      override fun componentResized(event: ComponentEvent) {
        updateDependencyDivider()
      }
    })
    // Also records heights during a drag, so the stored value follows the pointer and does not
    // wait for release.
    component.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY) { change ->
      val location = change.newValue as? Int ?: return@addPropertyChangeListener
      // Persist only a manual drag, not divider moves applied by the layout code.
      if (
        !draggingDivider ||
        applyingDependencyDivider ||
        !dependencyDetailsPanel.isVisible ||
        !dependencyDetailsContent.isVisible
      ) {
        return@addPropertyChangeListener
      }

      val height = component.height - location - component.dividerSize
      // A divider dragged to the bottom gives zero or less, which would not be a usable height, so
      // it is ignored.
      if (height > 0) {
        expandedDependencyPanelHeight = height
      }
    }
    dependencyDetailsPanel.border = JBUI.Borders.empty()
    dependencyDetailsToggle.horizontalAlignment = SwingConstants.LEFT
    dependencyDetailsToggle.isBorderPainted = false
    dependencyDetailsToggle.isContentAreaFilled = false
    dependencyDetailsToggle.isFocusPainted = false
    dependencyDetailsToggle.margin = JBUI.emptyInsets()
    dependencyDetailsToggle.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    dependencyDetailsToggle.addActionListener {
      // Collapsing hides only the content and leaves the toggle bar, so the panel shrinks to the
      // bar's height on the next divider update.
      dependencyDetailsContent.isVisible = !dependencyDetailsContent.isVisible
      updateDependencyDivider()
      updateDependencyDetailsToggleText()
      dependencyDetailsPanel.revalidate()
    }
    val toggleBar = JPanel(BorderLayout(JBUI.scale(8), 0)).apply {
      isOpaque = false
      add(dependencyDetailsToggle, BorderLayout.CENTER)
      add(dependencyTreeActionsPanel, BorderLayout.EAST)
    }
    dependencyDetailsPanel.add(toggleBar, BorderLayout.NORTH)
    dependencyDetailsPanel.add(dependencyDetailsContent, BorderLayout.CENTER)
    dependencyPathsTree.isRootVisible = false
    dependencyPathsTree.showsRootHandles = true
    dependencyPathsTree.scrollsOnExpand = false
    dependencyPathsTree.cellRenderer = DependencyPathTreeRenderer()
    dependencyPathsTree.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(event: MouseEvent) {
        // Navigation happens only on a left double-click over a row that carries a consumer node
        // id.
        if (event.button != MouseEvent.BUTTON1 || event.clickCount != 2) return
        val path = dependencyPathsTree.getPathForLocation(event.x, event.y) ?: return
        val node = path.lastPathComponent as? DefaultMutableTreeNode ?: return
        val item = node.userObject as? DependencyPathTreeItem ?: return
        val consumerNodeId = item.consumerNodeId ?: return
        showConsumerGraphNode(consumerNodeId)
        // The double-click has been handled as navigation to the consumer graph row.
        event.consume()
      }

      override fun mousePressed(event: MouseEvent) {
        showDependencyPathPopup(event)
      }

      override fun mouseReleased(event: MouseEvent) {
        showDependencyPathPopup(event)
      }

      private fun showDependencyPathPopup(event: MouseEvent) {
        if (!event.isPopupTrigger) return
        val path = dependencyPathsTree.getPathForLocation(event.x, event.y) ?: return
        val node = path.lastPathComponent as? DefaultMutableTreeNode ?: return
        val item = node.userObject as? DependencyPathTreeItem ?: return
        val projectPath = item.projectPath
        val consumerNodeId = item.consumerNodeId
        // Rows with neither target would give an empty menu, so no popup opens.
        if (projectPath == null && consumerNodeId == null) return
        // Selects the row under the pointer so the popup clearly applies to it.
        dependencyPathsTree.selectionPath = dependencyPathsTree.getPathForLocation(event.x, event.y)
        val group = DefaultActionGroup()
        if (consumerNodeId != null) {
          group.add(
            IdeActions.action(
              BrilaVioBundle.message("consumer.graph.show.row"),
            ) { showConsumerGraphNode(consumerNodeId) },
          )
        }
        if (projectPath != null) {
          group.add(
            IdeActions.action(
              BrilaVioBundle.message("dependency.path.open.project"),
              AllIcons.Actions.MenuOpen,
            ) { DependencyProjectActions.openOrFocusProject(projectPath) },
          )
        }
        // The popup is checked on both press and release because platforms differ in which event
        // is the popup trigger.
        val popup = ActionManager.getInstance().createActionPopupMenu("ToolwindowPopup", group)
        popup.setTargetComponent(dependencyPathsTree)
        popup.component.show(dependencyPathsTree, event.x, event.y)
        event.consume()
      }
    })
  }

  // Shows item in the details pane, or hides the pane for null or for an item with nothing to
  // show; the paths branch rebuilds the tree model, then restores state.
  fun show(item: DependencyMatch?) {
    if (disposed) return
    // Skipped only when the pane is visible, so the same item can be shown again after the pane
    // was hidden.
    if (item == displayedDependencyItem && dependencyDetailsPanel.isVisible) return
    // Must run before the model is replaced, because it reads the expanded paths of the tree
    // currently displayed.
    saveExpandedDependencyPaths()
    // Recompute the measured content height when the project changes.
    if (item?.projectPath != displayedDependencyItem?.projectPath) {
      initialDependencyContentHeight = null
    }
    displayedDependencyItem = item
    if (item == null) {
      displayedDependencyProjectPath = null
      consumerDetails?.clear()
      setDependencyDetailsAvailable(false)
      return
    }

    val impact = item.impact
    val hasConsumerDetail = item.consumerDependency != null
    // With no consumer dependency, chains or cycles there is nothing to list, so the pane is
    // hidden.
    if (!hasConsumerDetail && impact.chains.isEmpty() && impact.cycles.isEmpty()) {
      displayedDependencyProjectPath = null
      setDependencyDetailsAvailable(false)
      return
    }

    // In consumer mode the panel builds its own view, and the tree, selection and expansion
    // handling below is skipped.
    if (consumerDetails != null) {
      displayedDependencyProjectPath = item.projectPath
      consumerDetails.show(item)
      setDependencyDetailsAvailable(true)
      updateDependencyDetailsToggleText()
      updateDependencyDivider()
      return
    }

    // Read before the displayed project path is overwritten further down, because it compares the
    // old project with the new one.
    val sameProject = displayedDependencyProjectPath == item.projectPath
    val previousScrollPosition = if (sameProject) {
      dependencyPathsScroll.viewport.viewPosition
    } else {
      null
    }
    // Selection is captured as path keys, since the TreePath objects belong to the model about to
    // be replaced.
    val selectedPathKeys = dependencyPathsTree.selectionPaths.orEmpty()
      .map { DependencyTreeModelBuilder.pathKey(it) }
      .toSet()
    dependencyPathsTree.model = DependencyTreeModelBuilder.build(item)
    displayedDependencyProjectPath = item.projectPath
    restoreExpandedDependencyPaths(item.projectPath)
    if (sameProject) {
      val root = dependencyPathsTree.model.root as DefaultMutableTreeNode
      // Walks every node of the new tree and selects those whose key matches a previously selected
      // path, which works because keys are independent of node identity.
      val restoredSelection = root.preorderEnumeration()
        .toList()
        .filterIsInstance<DefaultMutableTreeNode>()
        .map { TreePath(it.path) }
        .filter { DependencyTreeModelBuilder.pathKey(it) in selectedPathKeys }
      if (restoredSelection.isNotEmpty()) {
        dependencyPathsTree.selectionPaths = restoredSelection.toTypedArray()
      }
      // The scroll offset is restored only for the same project, so switching projects shows the
      // new tree from its stored view position rather than the old offset.
      previousScrollPosition?.let {
        dependencyPathsScroll.viewport.viewPosition = it
      }
    }
    // The chain count is kept as a client property so updateDependencyDetailsToggleText can read
    // it without access to the item.
    dependencyDetailsPanel.putClientProperty(
      "dependency.paths.count",
      impact.chains.size,
    )
    setDependencyDetailsAvailable(true)
    updateDependencyDetailsToggleText()
    updateDependencyDivider()
  }

  // Shows item, then makes sure its content is expanded and focused, even when the user had
  // collapsed the pane.
  fun reveal(item: DependencyMatch) {
    show(item)
    if (!disposed && dependencyDetailsPanel.isVisible && !dependencyDetailsContent.isVisible) {
      dependencyDetailsContent.isVisible = true
      updateDependencyDivider()
      updateDependencyDetailsToggleText()
      component.revalidate()
    }
    if (disposed) return
    if (consumerDetails != null) {
      consumerDetails.focusContent()
    } else {
      dependencyPathsTree.requestFocusInWindow()
    }
  }

  // A no-op when visibility is unchanged, which avoids extra layout passes on repeated show calls.
  private fun setDependencyDetailsAvailable(available: Boolean) {
    if (dependencyDetailsPanel.isVisible == available) return
    dependencyDetailsPanel.isVisible = available
    updateDependencyDivider()
    component.revalidate()
    component.repaint()
  }

  // Sets the divider size at once, but defers placement to the UI thread queue so it runs after
  // pending layout and sees real component sizes.
  internal fun updateDependencyDivider() {
    component.dividerSize = if (dependencyDetailsPanel.isVisible && dependencyDetailsContent.isVisible) {
      JBUI.scale(5)
    } else {
      0
    }
    // A pass already queued will read the latest state, so later calls only update the divider
    // size.
    if (dividerUpdateQueued || disposed) return
    dividerUpdateQueued = true
    ApplicationManager.getApplication().invokeLater {
      dividerUpdateQueued = false
      if (disposed || project.isDisposed) return@invokeLater
      // While the user drags, the pointer owns the divider; the stored height is applied on a
      // later update.
      if (!dependencyDetailsPanel.isVisible || draggingDivider) return@invokeLater
      // Validates first so the heights read below reflect the current children.
      component.validate()
      val availableHeight = component.height
      if (availableHeight <= 0) {
        return@invokeLater
      }
      // The toggle button's height stands for the bar's height; a collapsed pane gets exactly this
      // much.
      val chromeHeight = dependencyDetailsToggle.preferredSize.height
      val detailsHeight = if (!dependencyDetailsContent.isVisible) {
        chromeHeight
      } else {
        // Width is at least 1 so the consumer panel never measures against zero or a negative
        // width.
        val contentWidth = (
          component.width -
            dependencyDetailsPanel.insets.left -
            dependencyDetailsPanel.insets.right
          ).coerceAtLeast(1)
        // Consumer content is measured on every pass; tree content is measured once per project
        // and cached, then reused.
        val contentHeight = consumerDetails?.contentHeight(contentWidth) ?: (
          initialDependencyContentHeight ?: (
            dependencyPathsTree.preferredSize.height +
              dependencyPathsScroll.insets.top +
              dependencyPathsScroll.insets.bottom
            ).also { initialDependencyContentHeight = it }
          )
        // DetailsHeightPolicy turns available space, chrome, content size and any stored height
        // into the pane height; only consumer details are enlarged, the paths tree keeps the third.
        DetailsHeightPolicy.height(
          available = availableHeight,
          header = chromeHeight,
          content = contentHeight,
          userHeight = expandedDependencyPanelHeight,
          enlarged = consumerMode,
        )
      }
      // Raised around the assignment so the divider property listener ignores this programmatic
      // move.
      applyingDependencyDivider = true
      try {
        // With 600px available, 200px of details and a 5px divider the divider goes to 395; if the
        // details fill the pane it clamps at 0.
        component.dividerLocation = (availableHeight - detailsHeight - component.dividerSize)
          .coerceAtLeast(0)
      } finally {
        applyingDependencyDivider = false
      }
      component.revalidate()
    }
  }

  private fun updateDependencyDetailsToggleText() {
    // Defaults to 0 when the property has not been set.
    val pathCount = dependencyDetailsPanel.getClientProperty("dependency.paths.count") as? Int ?: 0
    val arrow = if (dependencyDetailsContent.isVisible) "▾" else "▸"
    dependencyDetailsToggle.text = "$arrow " + if (consumerMode) {
      BrilaVioBundle.message("consumer.details", pathCount)
    } else {
      BrilaVioBundle.message("dependency.paths.header", pathCount)
    }
  }

  private fun expandDependencyPaths() {
    // The row count is read again at each step, so rows revealed by earlier expansions are
    // expanded too.
    var row = 0
    while (row < dependencyPathsTree.rowCount) {
      dependencyPathsTree.expandRow(row++)
    }
    updateDependencyDivider()
  }

  private fun collapseDependencyPaths() {
    // Runs from the last row upward so collapsing a row never shifts the indices of rows still to
    // be visited.
    for (row in dependencyPathsTree.rowCount - 1 downTo 0) {
      dependencyPathsTree.collapseRow(row)
    }
    updateDependencyDivider()
  }

  private fun saveExpandedDependencyPaths() {
    // Consumer mode shows no tree, so there is no expansion state to keep.
    if (consumerMode) return
    val projectPath = displayedDependencyProjectPath ?: return
    // Skips saving when the displayed project is no longer among the result rows.
    if (rows().none { it.projectPath == projectPath }) return
    val root = dependencyPathsTree.model.root as? DefaultMutableTreeNode ?: return
    // getExpandedDescendants can return null when nothing is expanded, which becomes an empty set
    // and overwrites any earlier saved set.
    val expandedPaths = dependencyPathsTree.getExpandedDescendants(TreePath(root.path))
      ?.asSequence()
      ?.map { DependencyTreeModelBuilder.pathKey(it) }
      ?.toSet()
      .orEmpty()
    expandedDependencyPathsByProject[projectPath] = expandedPaths
  }

  private fun restoreExpandedDependencyPaths(projectPath: Path?) {
    // A project with no saved set keeps the default expansion of the new model.
    val expandedPaths = expandedDependencyPathsByProject[projectPath] ?: return
    val root = dependencyPathsTree.model.root as? DefaultMutableTreeNode ?: return
    // Expands every node whose key was saved; key matching lets state carry over to a freshly
    // built model.
    root.breadthFirstEnumeration().asSequence()
      .filterIsInstance<DefaultMutableTreeNode>()
      .map { TreePath(it.path) }
      .filter { DependencyTreeModelBuilder.pathKey(it) in expandedPaths }
      .forEach(dependencyPathsTree::expandPath)
  }

  // Clears the shared expanded-path map as well as this controller's state, so expansion does not
  // outlive disposal.
  fun dispose() {
    disposed = true
    consumerDetails?.dispose()
    state.expandedPathsByProject.clear()
    displayedDependencyItem = null
  }
}
