// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the host's start. It opens a window for an npm
// project folder and registers what the plug-in's META-INF/plugin.xml declares: the tool window (window centre), the
// actions (menus), the settings pages (Settings menu), the status-bar widgets, the notification group (shown in the
// status bar) and the post-startup activities. Written from plugin.xml and the plug-in's calls.
package com.intellij.ide.host

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionMenus
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.ProjectFileWatcher
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import git4idea.repo.GitRepositoryWatcher
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Path
import java.util.ResourceBundle
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.w3c.dom.Element

object HostMain {
    private val plugin: Element by lazy {
        val url = HostMain::class.java.classLoader.getResource("META-INF/plugin.xml") ?: error("No META-INF/plugin.xml on the classpath")
        url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
    }
    private val bundle: ResourceBundle? by lazy { elements("resource-bundle").firstOrNull()?.textContent?.trim()?.let(ResourceBundle::getBundle) }

    /** The settings pages by display name, parents first; filled once with the actions (application-wide parts). */
    private val settingsPages: List<Pair<String, Class<out Configurable>>> by lazy {
        registerActions()
        registerConfigurables()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size == 1) { "Usage: HostMain <npm project folder>" }
        val frame = open(Path.of(args[0]))
        SwingUtilities.invokeLater { frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE }
    }

    /** Opens folder as a project with its window (each project the plug-in opens later gets one too) and returns the window. */
    fun open(folder: Path): JFrame {
        val manager = ProjectManager.getInstance()
        manager.projectOpenedHandler = { project -> onEdt { window(project) } }
        val project = manager.openProject(folder)
        return WindowManager.getInstance().getFrame(project) ?: error("No window for ${project.name}")
    }

    private fun window(project: Project) {
        val frame = JFrame(project.name)
        frame.rootPane.putClientProperty(CommonDataKeys.PROJECT, project)
        WindowManager.getInstance().setFrame(project, frame)
        frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) = ProjectManager.getInstance().closeProject(project)
        })
        frame.jMenuBar = menuBar(project, frame)
        val statusBar = StatusBar()
        val notices = JPanel(FlowLayout(FlowLayout.LEFT, 6, 2))
        frame.contentPane.add(JPanel(BorderLayout()).apply {
            border = BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY)
            add(notices, BorderLayout.CENTER)
            add(statusBar, BorderLayout.EAST)
        }, BorderLayout.SOUTH)
        // Each tool window fills the window centre here, and its anchor attribute goes unread,
        // unlike the IDE, which docks a tool window at the side its anchor names, behind a stripe
        // button.
        declared("toolWindow") { element ->
            val factory = instance(element, "factoryClass") as ToolWindowFactory
            val toolWindow = ToolWindowManager.getInstance(project).registerToolWindow(element.getAttribute("id"))
            factory.createToolWindowContent(project, toolWindow)
            frame.contentPane.add(toolWindow.component, BorderLayout.CENTER)
        }
        declared("statusBarWidgetFactory") { element ->
            val factory = instance(element, "implementation") as StatusBarWidgetFactory
            if (factory.isAvailable(project) && factory.canBeEnabledOn(statusBar)) statusBar.addWidget(factory.createWidget(project), project)
        }
        // Only the group ids are read here; the IDE also reads a group's display type to choose
        // between balloon, sticky balloon and tool-window notices.
        val groups = elements("notificationGroup").map { it.getAttribute("id") }.toSet()
        project.messageBus.connect(project).subscribe(Notifications.TOPIC, Notifications { notification ->
            if (notification.groupId in groups) SwingUtilities.invokeLater { show(notices, notification) }
        })
        frame.setSize(1200, 800)
        frame.setLocationRelativeTo(null)
        frame.isVisible = true

        project.basePath?.let { ProjectFileWatcher.start(it, project) }
        GitRepositoryWatcher.start(project)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        Disposer.register(project) { scope.cancel() }
        declared("postStartupActivity") { element ->
            val activity = instance(element, "implementation") as ProjectActivity
            scope.launch { activity.execute(project) }
        }
    }

    private fun registerActions() {
        val manager = ActionManager.getInstance()
        declared("action") { element ->
            val id = element.getAttribute("id")
            val action = instance(element, "class") as AnAction
            // Only the bundle key is read here; a text attribute on the action element, which the
            // IDE also accepts, is ignored.
            text("action.$id.text")?.let { action.templatePresentation.text = it }
            manager.registerAction(id, action)
        }
        declared("group") { element ->
            val id = element.getAttribute("id")
            val group = DefaultActionGroup(text("action.$id.text") ?: id, element.getAttribute("popup") == "true")
            children(element).forEach { child ->
                when (child.tagName) {
                    "action" -> manager.getAction(child.getAttribute("id"))?.let(group::add)
                    "separator" -> group.addSeparator()
                }
            }
            manager.registerAction(id, group)
        }
    }

    private fun registerConfigurables(): List<Pair<String, Class<out Configurable>>> {
        val declared = elements("applicationConfigurable")
        fun depth(element: Element): Int =
            declared.firstOrNull { it.getAttribute("id") == element.getAttribute("parentId") }?.let { depth(it) + 1 } ?: 0
        // A page's title comes from its key in the plug-in's bundle or else from the class's
        // simple name, and the displayName and bundle attributes the IDE also reads are ignored;
        // pages with a parent are listed flat in the menu after their parents, not nested in a
        // settings tree as in the IDE.
        val pages = declared.sortedBy(::depth).mapNotNull { element ->
            registered(element) {
                val page = Class.forName(element.getAttribute("instance")).asSubclass(Configurable::class.java)
                (text(element.getAttribute("key")) ?: page.simpleName) to page
            }
        }
        ShowSettingsUtil.getInstance().configurableClasses.addAll(pages.map { it.second })
        return pages
    }

    /** A menu per declared action group, one for the project view's popup actions and the Settings menu. */
    private fun menuBar(project: Project, frame: JFrame): JMenuBar {
        val manager = ActionManager.getInstance()
        val bar = JMenuBar()
        val pages = settingsPages
        // Every declared group becomes its own top-level menu here and its add-to-group placement
        // is ignored, unlike the IDE, which inserts the group into the menu or toolbar that
        // add-to-group names.
        elements("group").forEach { element ->
            val group = manager.getAction(element.getAttribute("id")) as? ActionGroup ?: return@forEach
            bar.add(JMenu(group.templatePresentation.text).apply {
                // Filled each time it opens, so the actions' update sees the current state.
                addMenuListener(object : MenuListener {
                    override fun menuSelected(e: MenuEvent) {
                        removeAll()
                        ActionMenus.fill(this@apply, group, frame.rootPane)
                    }
                    override fun menuDeselected(e: MenuEvent) = Unit
                    override fun menuCanceled(e: MenuEvent) = Unit
                })
            })
        }
        // The project view is the IDE's: its popup actions run on a folder the user picks.
        val projectView = JMenu("Project View")
        elements("add-to-group").filter { it.getAttribute("group-id") == "ProjectViewPopupMenu" }.forEach { element ->
            val action = manager.getAction((element.parentNode as Element).getAttribute("id")) ?: return@forEach
            projectView.add(JMenuItem("${action.templatePresentation.text}\u2026").apply {
                addActionListener {
                    val chooser = JFileChooser(project.basePath).apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
                    if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) return@addActionListener
                    val folder = VirtualFile(chooser.selectedFile.toPath())
                    AnActionEvent.perform(action, AnActionEvent.createEvent(action, project, mapOf(CommonDataKeys.VIRTUAL_FILE_ARRAY to arrayOf(folder))))
                }
            })
        }
        if (projectView.itemCount > 0) bar.add(projectView)
        bar.add(JMenu("Settings").apply {
            pages.forEach { (name, page) ->
                add(JMenuItem(name).apply {
                    addActionListener { ShowSettingsUtil.getInstance().editConfigurable(project, page.getDeclaredConstructor().newInstance()) }
                })
            }
        })
        return bar
    }

    /** Shows notification at the bottom of the window (replacing the one shown), with its actions as buttons. */
    private fun show(area: JPanel, notification: Notification) {
        // Clearing first keeps a single notice on screen in this stub, unlike the IDE, which
        // stacks balloons and keeps past notifications in its Notifications tool window.
        area.removeAll()
        val text = listOf(notification.title, notification.content.lineSequence().first()).filter(String::isNotBlank)
        area.add(JLabel(text.joinToString(": ")).apply { toolTipText = notification.content })
        notification.actions.forEach { action ->
            area.add(JButton(action.templatePresentation.text).apply {
                addActionListener { AnActionEvent.perform(action, AnActionEvent.createFromComponent(action, this)) }
            })
        }
        area.add(JButton("\u00d7").apply {
            addActionListener {
                area.removeAll()
                area.revalidate()
                area.repaint()
            }
        })
        area.revalidate()
        area.repaint()
    }

    private fun elements(tag: String): List<Element> =
        plugin.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

    private fun children(element: Element): List<Element> =
        element.childNodes.let { nodes -> (0 until nodes.length).mapNotNull { nodes.item(it) as? Element } }

    /** Registers each declared element of tag; one that fails is reported and left out, as an IDE does. */
    private fun declared(tag: String, register: (Element) -> Unit) = elements(tag).forEach { registered(it) { register(it) } }

    private fun <T> registered(element: Element, register: () -> T): T? = try {
        register()
    } catch (error: Exception) {
        System.err.println("Host: <${element.tagName}> not registered: $error")
        null
    } catch (error: LinkageError) {
        System.err.println("Host: <${element.tagName}> not registered: $error")
        null
    }

    private fun instance(element: Element, attribute: String): Any =
        Class.forName(element.getAttribute(attribute)).getDeclaredConstructor().newInstance()

    private fun text(key: String): String? = bundle?.takeIf { key.isNotEmpty() && it.containsKey(key) }?.getString(key)

    private fun onEdt(block: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeAndWait(block)
    }
}
