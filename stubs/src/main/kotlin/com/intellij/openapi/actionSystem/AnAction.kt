// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): actions and action groups (AnAction, ActionGroup, DefaultActionGroup, Separator, ToggleAction, Toggleable, SplitButtonAction). Written from the plug-in's calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.DumbAware
import javax.swing.Icon

/**
 * A command with a template presentation. Toolbars and menus give each place a copy of the
 * template, call update with an event carrying that copy, and call actionPerformed on a click while
 * the copy is enabled and visible.
 */
abstract class AnAction(text: String?, description: String?, icon: Icon?) {
    constructor() : this(null, null, null)
    constructor(text: String?) : this(text, null, null)

    val templatePresentation: Presentation = Presentation(text).also {
        it.description = description
        it.icon = icon
    }

    /** Kept for the plug-in; the stand-in's menus work the same inside and outside modal dialogs. */
    @set:JvmName("changeEnabledInModalContext")
    var isEnabledInModalContext: Boolean = false

    fun setEnabledInModalContext(enabled: Boolean) {
        isEnabledInModalContext = enabled
    }

    open fun update(e: AnActionEvent) = Unit

    abstract fun actionPerformed(e: AnActionEvent)

    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    open fun isDumbAware(): Boolean = this is DumbAware

    /** Takes over [sourceAction]'s template presentation. */
    fun copyFrom(sourceAction: AnAction) {
        templatePresentation.copyFrom(sourceAction.templatePresentation)
    }
}

/** An action holding child actions; a popup group shows them as a submenu, another inline. */
abstract class ActionGroup(text: String?, val isPopup: Boolean) : AnAction(text) {
    abstract fun getChildren(): Array<AnAction>

    override fun actionPerformed(e: AnActionEvent) = Unit
}

open class DefaultActionGroup(name: String?, popup: Boolean) : ActionGroup(name, popup) {
    private val childActions = mutableListOf<AnAction>()

    constructor() : this(null, false)
    constructor(vararg actions: AnAction) : this(null, false) {
        childActions.addAll(actions)
    }

    fun add(action: AnAction) {
        childActions.add(action)
    }

    fun addAll(vararg actions: AnAction) {
        childActions.addAll(actions)
    }

    fun addSeparator() {
        childActions.add(Separator.getInstance())
    }

    fun getChildActionsOrStubs(): Array<AnAction> = childActions.toTypedArray()

    override fun getChildren(): Array<AnAction> = childActions.toTypedArray()
}

/** A divider between actions; with text it also shows that text as a header. */
class Separator private constructor(text: String?) : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) = Unit

    companion object {
        private val plain = Separator(null)

        @JvmStatic
        fun getInstance(): Separator = plain

        @JvmStatic
        fun create(text: String?): Separator = if (text.isNullOrEmpty()) plain else Separator(text)
    }
}

/** Marks actions whose presentation carries a selected state. */
interface Toggleable {
    companion object {
        private const val SELECTED_KEY = "selected"

        @JvmStatic
        fun setSelected(presentation: Presentation, selected: Boolean) {
            presentation.putClientProperty(SELECTED_KEY, selected)
        }

        @JvmStatic
        fun isSelected(presentation: Presentation): Boolean = presentation.getClientProperty(SELECTED_KEY) == true
    }
}

/** An on/off action: update shows isSelected, a click flips it through setSelected. */
abstract class ToggleAction(text: String?, description: String?, icon: Icon?) :
    AnAction(text, description, icon), Toggleable {
    abstract fun isSelected(e: AnActionEvent): Boolean

    abstract fun setSelected(e: AnActionEvent, state: Boolean)

    override fun update(e: AnActionEvent) {
        Toggleable.setSelected(e.presentation, isSelected(e))
    }

    override fun actionPerformed(e: AnActionEvent) {
        val state = !isSelected(e)
        setSelected(e, state)
        Toggleable.setSelected(e.presentation, state)
    }
}

/**
 * A toolbar button that runs its selected child, with an arrow that lists all children; picking
 * one runs it and makes it the selected child. In a menu it is a submenu of the children.
 */
open class SplitButtonAction(private val actionGroup: ActionGroup) : ActionGroup(actionGroup.templatePresentation.text, true) {
    /** The child the button's face runs; the first child until another is picked. */
    internal var selectedChild: AnAction? = null

    /** The stand-in's split button is the same whichever way these answer: its face shows the selected child. */
    open fun useDynamicSplitButton(): Boolean = true

    open fun isGroupPresentationDependsOnSelectedAction(): Boolean = false

    override fun getChildren(): Array<AnAction> = actionGroup.getChildren()
}
