// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the button that shows and runs one action. Written from the plug-in's calls.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionMenus
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.SplitButtonAction
import com.intellij.openapi.actionSystem.Toggleable
import java.awt.Component
import java.awt.Dimension
import java.awt.Insets
import javax.swing.JPopupMenu
import javax.swing.JToggleButton
import javax.swing.SwingUtilities

/**
 * A Swing button for [action] that shows [presentation] (icon, or text when there is no icon,
 * enabled, visible, and the selected state of toggle actions) and follows its changes. A click runs
 * the action's update and then actionPerformed with a real event; a popup group instead opens its
 * children as a menu under the button. The action's update also runs each time the button is added
 * to a window.
 */
class ActionButton(
    action: AnAction,
    val presentation: Presentation,
    /** Where the button shows; the stand-in's buttons are the same everywhere. */
    @Suppress("UNUSED_PARAMETER") place: String,
    minimumSize: Dimension,
) : JToggleButton() {
    internal val buttonAction: AnAction = action

    /** The component whose data the action reads; the button itself when null. */
    internal var dataComponent: Component? = null

    /** Runs after each performed click (toolbars refresh their other buttons). */
    internal var onPerformed: () -> Unit = {}

    init {
        isFocusable = false
        margin = Insets(2, 2, 2, 2)
        this.minimumSize = minimumSize
        presentation.addPropertyChangeListener { event ->
            showPresentation(event.propertyName == Presentation.PROP_TEXT || event.propertyName == Presentation.PROP_DESCRIPTION)
        }
        addActionListener { click() }
        showPresentation(true)
    }

    /** Runs the action's update on this button's presentation. */
    internal fun updateFromAction() {
        buttonAction.update(AnActionEvent.createFromComponent(buttonAction, dataComponent ?: this, presentation))
        showPresentation(false)
    }

    override fun addNotify() {
        super.addNotify()
        // Later, so an update never runs while the owner of the button is still being built.
        SwingUtilities.invokeLater { if (isDisplayable) updateFromAction() }
    }

    override fun getPreferredSize(): Dimension {
        val size = super.getPreferredSize()
        return Dimension(maxOf(size.width, minimumSize.width), maxOf(size.height, minimumSize.height))
    }

    override fun getMaximumSize(): Dimension = preferredSize

    private fun click() {
        val group = buttonAction as? ActionGroup
        if (group != null && group.isPopup && group !is SplitButtonAction) {
            showPresentation(false)
            val menu = JPopupMenu()
            ActionMenus.fill(menu, group, dataComponent ?: this)
            menu.show(this, 0, height)
            return
        }
        val event = AnActionEvent.createFromComponent(buttonAction, dataComponent ?: this, presentation)
        val performed = AnActionEvent.perform(buttonAction, event)
        if (performed) updateFromAction() else showPresentation(false)
        if (performed) onPerformed()
    }

    private fun showPresentation(tooltip: Boolean) {
        icon = presentation.icon
        text = if (presentation.icon == null) presentation.text else null
        isEnabled = presentation.isEnabled
        isVisible = presentation.isVisible
        // A plain JToggleButton flips itself on a click; the presentation decides instead.
        isSelected = Toggleable.isSelected(presentation)
        if (tooltip) {
            toolTipText = listOfNotNull(presentation.text, presentation.description).distinct().joinToString(" \u2014 ")
                .ifEmpty { null }
            getAccessibleContext().accessibleName = presentation.text
        }
    }
}
