// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the action manager, action toolbars (Swing buttons) and action popup menus (JPopupMenu). Written from the plug-in's calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy
import java.awt.Component
import java.awt.Dimension
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JSeparator
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

/** Holds the actions registered by id (the host registers plugin.xml's actions) and builds toolbars and popup menus. */
class ActionManager {
    private val registered = LinkedHashMap<String, AnAction>()

    fun getAction(id: String): AnAction? = synchronized(registered) { registered[id] }

    fun registerAction(id: String, action: AnAction) {
        synchronized(registered) { registered[id] = action }
    }

    /** [place] names where the toolbar shows; the stand-in's toolbars are the same everywhere. */
    fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar =
        ActionToolbar(group, horizontal)

    fun createActionPopupMenu(place: String, group: ActionGroup): ActionPopupMenu = ActionPopupMenu(group)

    companion object {
        private val instance = ActionManager()

        @JvmStatic
        fun getInstance(): ActionManager = instance
    }
}

/**
 * A row (or column) of buttons for a group's actions: nested non-popup groups are inlined, a
 * Separator is a divider, a SplitButtonAction a split button, any other action an ActionButton.
 * The actions' updates run on updateActionsAsync and after each click.
 */
class ActionToolbar internal constructor(
    private val actionGroup: ActionGroup,
    private val horizontal: Boolean,
) {
    private val panel = JPanel()
    private var target: JComponent? = null
    private var shown: List<AnAction>? = null
    private val buttons = mutableListOf<JComponent>()

    val component: JComponent get() = panel

    var layoutStrategy: ToolbarLayoutStrategy = ToolbarLayoutStrategy.NOWRAP_STRATEGY
        set(value) {
            field = value
            panel.layout = value.createLayout(panel, horizontal)
            panel.revalidate()
        }

    init {
        panel.layout = layoutStrategy.createLayout(panel, horizontal)
        rebuild()
        // The first update runs later, once whoever builds the toolbar has finished.
        updateActionsAsync()
    }

    /** The component whose data (project, files) the toolbar's actions read. */
    fun setTargetComponent(component: JComponent?) {
        target = component
        buttons.forEach { setData(it) }
    }

    private fun updateActionsImmediately() {
        rebuild()
        buttons.forEach {
            when (it) {
                is ActionButton -> it.updateFromAction()
                is SplitButton -> it.updateFromAction()
            }
        }
        panel.revalidate()
        panel.repaint()
    }

    fun updateActionsAsync() {
        SwingUtilities.invokeLater(::updateActionsImmediately)
    }

    private fun rebuild() {
        val actions = flatten(actionGroup)
        if (actions == shown) return
        shown = actions
        panel.removeAll()
        buttons.clear()
        actions.forEach { action ->
            val button: JComponent = when (action) {
                is Separator -> JSeparator(if (horizontal) SwingConstants.VERTICAL else SwingConstants.HORIZONTAL).apply {
                    val size = if (horizontal) Dimension(7, DEFAULT_MINIMUM_BUTTON_SIZE.height) else Dimension(DEFAULT_MINIMUM_BUTTON_SIZE.width, 7)
                    preferredSize = size
                    maximumSize = size
                }
                is SplitButtonAction -> SplitButton(action) { updateActionsImmediately() }
                else -> ActionButton(action, action.templatePresentation.clone(), "", DEFAULT_MINIMUM_BUTTON_SIZE).apply {
                    onPerformed = { updateActionsImmediately() }
                }
            }
            setData(button)
            buttons.add(button)
            panel.add(button)
        }
    }

    private fun setData(button: JComponent) {
        when (button) {
            is ActionButton -> button.dataComponent = target
            is SplitButton -> button.dataComponent = target
        }
    }

    private fun flatten(group: ActionGroup): List<AnAction> = group.getChildren().flatMap { child ->
        if (child is ActionGroup && !child.isPopup && child !is SplitButtonAction) flatten(child) else listOf(child)
    }

    companion object {
        @JvmField
        val DEFAULT_MINIMUM_BUTTON_SIZE = Dimension(22, 22)
    }
}

/** A Swing popup menu of a group's actions, rebuilt (with fresh updates) each time it opens. */
class ActionPopupMenu internal constructor(private val actionGroup: ActionGroup) {
    private var target: Component? = null

    val component: JPopupMenu = JPopupMenu().apply {
        addPopupMenuListener(object : PopupMenuListener {
            override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {
                removeAll()
                ActionMenus.fill(this@apply, actionGroup, target ?: this@apply)
            }

            override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) = Unit
            override fun popupMenuCanceled(e: PopupMenuEvent) = Unit
        })
    }

    /** The component whose data the menu's actions read (otherwise the menu's invoker). */
    fun setTargetComponent(component: JComponent) {
        target = component
    }
}

/** The face runs the selected child; the arrow lists all children, and a picked child becomes the face. */
internal class SplitButton(
    private val split: SplitButtonAction,
    private val onPerformed: () -> Unit,
) : JPanel() {
    private var face: ActionButton? = null
    private val arrow = JButton("\u25BE").apply {
        isFocusable = false
        margin = java.awt.Insets(2, 1, 2, 1)
        addActionListener { showChildren() }
    }

    var dataComponent: Component? = null
        set(value) {
            field = value
            face?.dataComponent = value
        }

    init {
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        isOpaque = false
        add(arrow)
        showFace()
    }

    fun updateFromAction() {
        val presentation = split.templatePresentation.clone()
        split.update(AnActionEvent.createFromComponent(split, dataComponent ?: this, presentation))
        showFace()
        face?.updateFromAction()
        arrow.isEnabled = split.getChildren().any { ActionMenus.updated(it, dataComponent ?: this).isEnabledAndVisible }
        isVisible = presentation.isVisible && (face?.isVisible ?: false)
    }

    override fun getMaximumSize(): Dimension = preferredSize

    private fun showFace() {
        val selected = split.selectedChild ?: split.getChildren().firstOrNull() ?: return
        if (face?.buttonAction === selected) return
        face?.let(::remove)
        face = ActionButton(selected, selected.templatePresentation.clone(), "", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE).also {
            it.dataComponent = dataComponent
            it.onPerformed = onPerformed
            add(it, 0)
        }
        revalidate()
        repaint()
    }

    private fun showChildren() {
        val menu = JPopupMenu()
        ActionMenus.fill(menu, split, dataComponent ?: this) { picked ->
            split.selectedChild = picked
            updateFromAction()
            onPerformed()
        }
        menu.show(this, 0, height)
    }
}

/** Builds Swing menu items from action groups, running each action's update first. */
internal object ActionMenus {
    fun updated(action: AnAction, data: Component?): Presentation {
        val event = AnActionEvent.createFromComponent(action, data)
        action.update(event)
        return event.presentation
    }

    /**
     * Adds [group]'s children to [menu] (a JPopupMenu or JMenu): popup groups as submenus, other
     * groups inline, separators as dividers (with their text as a disabled header), toggles as check
     * items. Invisible entries are left out; disabled ones are shown disabled.
     */
    fun fill(menu: JComponent, group: ActionGroup, data: Component?, onPerformed: (AnAction) -> Unit = {}) {
        for (child in group.getChildren()) {
            if (child is Separator) {
                if (count(menu) > 0) menu.add(JPopupMenu.Separator())
                child.templatePresentation.text?.let { menu.add(JMenuItem(it).apply { isEnabled = false }) }
                continue
            }
            val presentation = updated(child, data)
            if (!presentation.isVisible) continue
            if (child is ActionGroup) {
                if (child.isPopup) {
                    val submenu = JMenu(presentation.text).apply {
                        icon = presentation.icon
                        isEnabled = presentation.isEnabled
                        toolTipText = presentation.description
                    }
                    fill(submenu, child, data, onPerformed)
                    menu.add(submenu)
                } else {
                    fill(menu, child, data, onPerformed)
                }
                continue
            }
            val item = if (child is Toggleable) {
                JCheckBoxMenuItem(presentation.text, presentation.icon, Toggleable.isSelected(presentation))
            } else {
                JMenuItem(presentation.text, presentation.icon)
            }
            item.isEnabled = presentation.isEnabled
            item.toolTipText = presentation.description
            item.addActionListener {
                val click = AnActionEvent.createFromComponent(child, data, presentation)
                if (AnActionEvent.perform(child, click)) onPerformed(child)
            }
            menu.add(item)
        }
    }

    private fun count(menu: JComponent): Int = (menu as? JMenu)?.menuComponentCount ?: menu.componentCount
}
