/*
 * Shows one dependency match in two tabs: an HTML overview built by ConsumerDetailsPresentation,
 * and a README that is loaded only on demand. show() rebuilds the overview document, then hands
 * request objects to two controllers. The controllers report back through showLinks and
 * showReadmeState, using invokeLater wrappers that drop the callback once this panel or the
 * project is disposed. The README is fetched only while tab index 1 is selected, either on a tab
 * switch or when show runs with that tab open. onContentChanged fires after every visible change
 * so the host can re-measure through contentHeight.
 */
package io.brilavio.ui.paths

import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.util.text.StringUtil.escapeXmlEntities
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTabbedPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import io.brilavio.BrilaVioBundle.message
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.DependencyMatch
import io.brilavio.services.DependencyProjectActions
import io.brilavio.services.NpmPackageLinksService
import io.brilavio.services.NpmPackageReadmeService
import io.brilavio.services.PackageLinks
import io.brilavio.services.PackageReadme
import io.brilavio.ui.components.CornerActionTabbedPane
import io.brilavio.ui.components.BrilaVioIcons
import io.brilavio.ui.components.SmallActionButton
import io.brilavio.ui.state.PackageLinksController
import io.brilavio.ui.state.PackageReadmeController
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.GridLayout
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope

/** Read-only package details with an overview and a README tab. */
internal class ConsumerDetailsPanel(
  project: Project,
  scope: CoroutineScope,
  private val currentProject: () -> CurrentProjectInfo?,
  private val showPackage: (String) -> Unit,
  private val onContentChanged: () -> Unit,
  loader: (NpmPackageReadmeService.Request) -> PackageReadme =
    { NpmPackageReadmeService.load(project, it) },
  linksLoader: (NpmPackageLinksService.Request) -> PackageLinks =
    { NpmPackageLinksService.load(project, it) },
  private val openExternal: (String) -> Unit = { BrowserUtil.browse(it) },
) : JPanel(BorderLayout()), Disposable {
  // Checked by show, showReadmeState and both invokeLater wrappers, so results that arrive after
  // dispose never touch the components.
  private var disposed = false
  // Kept only so the next show can tell whether the project path is unchanged and the overview
  // scroll should be preserved.
  private var current: DependencyMatch? = null
  // The button listeners read this at click time, so a click always opens the URLs from the latest
  // showLinks call.
  private var currentLinks = PackageLinks()
  private val npmLink = SmallActionButton(BrilaVioIcons.npmAvailable).apply {
    disabledIcon = BrilaVioIcons.npmUnavailable
    accessibleContext.accessibleName = "npm"
  }
  private val repositoryLink = SmallActionButton(AllIcons.Vcs.Branch).apply {
    disabledIcon = IconLoader.getDisabledIcon(icon)
    accessibleContext.accessibleName = message("consumer.links.repository")
  }
  private val linkActions = JPanel(GridLayout(1, 2)).apply {
    isOpaque = false
    add(npmLink)
    add(repositoryLink)
  }
  // Replaced on every show; its targets map is keyed by the link id without the "radar:" prefix.
  private var document = ConsumerDetailsPresentation.Document("", emptyMap())
  // Strips "radar:" and looks up the target, so "radar:x" resolves the key "x"; an unmatched key
  // does nothing.
  private val overview = DetailsHtmlView { url ->
    when (val target = document.targets[url.removePrefix("radar:")]) {
      is ConsumerDetailsPresentation.Target.Package -> showPackage(target.id)
      is ConsumerDetailsPresentation.Target.LocalProject ->
        DependencyProjectActions.openOrFocusProject(target.path)

      null -> Unit
    }
  }
  // A "#name" link scrolls to that anchor inside the README itself, http and https links open
  // externally, and every other link is ignored.
  private val readme: DetailsHtmlView = DetailsHtmlView(renderImages = true) { url ->
    if (url.startsWith("#")) readme.editor.scrollToReference(url.drop(1))
    else if (url.startsWith("https://") || url.startsWith("http://")) openExternal(url)
  }
  private val reload = SmallActionButton(AllIcons.Actions.Refresh).apply {
    toolTipText = message("consumer.readme.reload")
    accessibleContext.accessibleName = toolTipText
  }
  private val readmeSource = JBLabel().apply {
    foreground = UIUtil.getContextHelpForeground()
    border = JBUI.Borders.emptyLeft(10)
  }
  private val readmePage = JPanel(BorderLayout()).apply {
    add(JPanel(BorderLayout()).apply {
      isOpaque = false
      border = JBUI.Borders.emptyRight(4)
      add(readmeSource, BorderLayout.CENTER)
      add(reload, BorderLayout.EAST)
    }, BorderLayout.NORTH)
    add(readme.component, BorderLayout.CENTER)
    // A zero minimum lets the host shrink the panel below the README's preferred size.
    minimumSize = Dimension(0, 0)
  }
  private val tabs = JBTabbedPane().apply {
    addTab(message("consumer.details.overview"), overview.component)
    addTab("README", readmePage)
  }
  // The loader, the invokeLater guard, the state renderer and the highlight step are all injected,
  // so the controller never touches Swing directly.
  private val readmeController = PackageReadmeController(
    scope = scope,
    loader = loader,
    dispatch = { action ->
      ApplicationManager.getApplication().invokeLater {
        if (!disposed && !project.isDisposed) action()
      }
    },
    onChanged = ::showReadmeState,
    render = PackageReadmeHtml::render,
  )
  // Uses the same dispose guard as the README controller; results are delivered to showLinks.
  private val linksController = PackageLinksController(
    scope = scope,
    loader = linksLoader,
    dispatch = { action ->
      ApplicationManager.getApplication().invokeLater {
        if (!disposed && !project.isDisposed) action()
      }
    },
    onChanged = ::showLinks,
  )

  init {
    minimumSize = Dimension(0, 0)
    add(CornerActionTabbedPane(tabs, linkActions), BorderLayout.CENTER)
    npmLink.addActionListener { currentLinks.npmUrl?.let(openExternal) }
    repositoryLink.addActionListener { currentLinks.repositoryUrl?.let(openExternal) }
    // Starts both buttons disabled with their "unavailable" tooltips until a links result arrives.
    showLinks(PackageLinks())
    reload.addActionListener { readmeController.load(force = true) }
    tabs.addChangeListener {
      // Switching to the README tab triggers a non-forced load, which makes the README lazy; any
      // tab switch also changes the content height.
      if (tabs.selectedIndex == 1) readmeController.load()
      onContentChanged()
    }
    readme.setHtml("<p>${escapeXmlEntities(message("consumer.readme.hint"))}</p>")
  }

  fun show(item: DependencyMatch) {
    if (disposed) return
    // Compares projectPath. A new match from the same project therefore keeps the overview scroll
    // position, while another project starts again at the top.
    val samePackage = current?.projectPath == item.projectPath
    current = item
    document = ConsumerDetailsPresentation.build(item)
    overview.setHtml(document.html, preserveScroll = samePackage)
    // Throws IllegalArgumentException for a match without consumerDependency, so show expects
    // consumer-side matches only.
    val info = requireNotNull(item.consumerDependency)
    readmeSource.text = "${item.projectName} · ${
      message(if (info.registryName == null) "consumer.readme.source.local" else "consumer.readme.source.registry")
    }"
    readmeSource.toolTipText = readmeSource.text
    // When currentProject() returns null, the controller receives null, the same as after clear.
    linksController.select(
      currentProject()?.let { currentProject ->
        NpmPackageLinksService.Request(
          project = currentProject,
          name = info.registryName,
          version = info.resolvedVersions.singleOrNull(),
          localRoots = if (info.registryName == null && info.localProjectsScanned)
            info.localProjects.map { it.path }
          else emptyList(),
          reference = info.reference,
        )
      }
    )
    readmeController.select(
      currentProject()?.let { currentProject ->
        NpmPackageReadmeService.Request(
          project = currentProject,
          name = info.registryName,
          localRoots = if (info.registryName == null && info.localProjectsScanned)
            info.localProjects.map { it.path }
          else emptyList(),
        )
      }
    )
    // The selection alone does not fetch anything; the README loads here only if its tab is
    // already visible.
    if (tabs.selectedIndex == 1) readmeController.load()
    onContentChanged()
  }

  internal fun showLinks(links: PackageLinks) {
    // The buttons are enabled per URL, so a package can have a working npm link and a disabled
    // repository link, and the reverse.
    currentLinks = links
    npmLink.isEnabled = links.npmUrl != null
    repositoryLink.isEnabled = links.repositoryUrl != null
    npmLink.toolTipText = links.npmUrl ?: message("consumer.links.npm.unavailable")
    repositoryLink.toolTipText = links.repositoryUrl ?: message("consumer.links.repository.unavailable")
    for (button in listOf(npmLink, repositoryLink)) {
      // The hand cursor appears only on enabled buttons, which signals which links are clickable.
      button.cursor = Cursor.getPredefinedCursor(
        if (button.isEnabled) Cursor.HAND_CURSOR else Cursor.DEFAULT_CURSOR,
      )
    }
  }

  internal fun showReadmeState(state: PackageReadmeController.State) {
    if (disposed) return
    // Reload is disabled only while Loading; any other state re-enables it.
    reload.isEnabled = state !is PackageReadmeController.State.Loading
    when (state) {
      is PackageReadmeController.State.Idle -> readme.setHtml(
        "<p>${escapeXmlEntities(message("consumer.readme.hint"))}</p>",
      )
      is PackageReadmeController.State.Loading -> readme.setHtml(
        "<p>${escapeXmlEntities(message("consumer.readme.loading"))}</p>",
      )
      is PackageReadmeController.State.Loaded -> {
        // Content shows the pre-rendered state.html, or an empty page if it is null. Unavailable
        // and Failure show their escaped message as one paragraph.
        when (val result = state.result) {
          is PackageReadme.Content -> readme.setHtml(state.html.orEmpty())
          is PackageReadme.Unavailable -> readme.setHtml("<p>${escapeXmlEntities(result.message)}</p>")
          is PackageReadme.Failure -> readme.setHtml("<p>${escapeXmlEntities(result.message)}</p>")
        }
      }
    }
    onContentChanged()
  }

  fun contentHeight(width: Int): Int {
    // This is the tab header height. Once laid out, it is the tabs height minus the selected page
    // height, e.g. 400 − 370 = 30. Before layout it estimates from the first tab's bounds, or 30
    // scaled pixels, plus the insets and 16 scaled pixels.
    val contentToolbar = (tabs.height - tabs.selectedComponent.height)
      .takeIf { tabs.selectedComponent.height > 0 }
      ?: (
        ((tabs.getBoundsAt(0)?.height?.takeIf { it > 0 }) ?: JBUI.scale(30)) +
          tabs.insets.top + tabs.insets.bottom + JBUI.scale(16)
      )
    val activeContent = if (tabs.selectedIndex == 1) {
      // Uses the same measure-or-estimate approach for the README's source and reload row, falling
      // back to the reload button's preferred height.
      val readmeToolbar = (readmePage.height - readme.component.height)
        .takeIf { readme.component.height > 0 } ?: reload.preferredSize.height
      readmeToolbar + readme.contentHeight(width)
    } else overview.contentHeight(width)
    // Sums the offset of the tabs, the header and the active content to give the height the panel
    // needs at this width.
    return tabs.y + contentToolbar + activeContent
  }

  fun focusContent() {
    if (tabs.selectedIndex == 1) readme.editor.requestFocusInWindow()
    else overview.editor.requestFocusInWindow()
  }

  // Unlike dispose, this leaves the panel usable, and a later show repopulates everything.
  fun clear() {
    current = null
    document = ConsumerDetailsPresentation.Document("", emptyMap())
    readmeController.select(null)
    linksController.select(null)
    overview.setHtml("")
    readme.setHtml("")
  }

  override fun dispose() {
    // Set first, so that callbacks already queued through invokeLater become no-ops before the
    // controllers and views are disposed.
    disposed = true
    readmeController.dispose()
    overview.dispose()
    readme.dispose()
    linksController.dispose()
    currentLinks = PackageLinks()
    current = null
    document = ConsumerDetailsPresentation.Document("", emptyMap())
  }
}
