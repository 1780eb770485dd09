/*
 * Adds a cut, copy, paste, delete and select-all popup to Swing text components throughout a
 * component tree. installRecursively walks containers and marks each one with a client property so
 * it is visited once. It also registers a shared container listener, so children added later go
 * through the same path. install skips fields that already have a popup or were already handled,
 * then attaches the popup from createPopup either immediately or on first show. Each popup action
 * recomputes its enabled state from the field every time it is updated.
 */
package io.brilavio.ui.components

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPopupMenu
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import io.brilavio.BrilaVioBundle
import java.awt.Component
import java.awt.Container
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import javax.swing.JComponent
import javax.swing.text.JTextComponent

/**
 * Attaches a text-editing popup to text fields.
 * Copies the platform action definitions where available, so menu labels match the platform UI.
 */
object TextContextMenu {
    /**
     * Client-property keys stored as true: WATCHED marks containers that already carry the
     * children listener, and INSTALLED marks text fields already processed, so repeated calls are
     * no-ops.
     */
    private const val WATCHED = "brilaVio.textContextMenu.watched"
    private const val INSTALLED = "brilaVio.textContextMenu.installed"

    /** Covers all text fields in the subtree and observes children added later. */
    fun installRecursively(component: Component) {
        if (component is JTextComponent) install(component)
        // A JTextComponent is also a JComponent container, so it can pass through both branches.
        // The WATCHED check keeps the listener from being added twice, which would otherwise run
        // installRecursively twice per added child.
        if (component is Container && component is JComponent && component.getClientProperty(WATCHED) != true) {
            component.putClientProperty(WATCHED, true)
            component.addContainerListener(children)
            component.components.forEach(::installRecursively)
        }
    }

    fun install(field: JTextComponent) {
        if (field.componentPopupMenu != null ||
            field.getClientProperty(INSTALLED) == true
        ) {
            return
        }
        // INSTALLED is set before the branch, so a second install before the field shows does not
        // register a second hierarchy listener.
        field.putClientProperty(INSTALLED, true)
        if (field.isShowing) {
            // One popup per field; IntelliJ updates the action state each time it is shown.
            field.componentPopupMenu = createPopup(field).component
        } else {
            // Attach once the field is first shown, leaving any caller-specific popup untouched.
            field.addHierarchyListener(object : HierarchyListener {
                override fun hierarchyChanged(event: HierarchyEvent) {
                    // Hierarchy events also fire for parent or visibility changes before the field
                    // is on screen; the listener waits for the first showing event and then
                    // removes itself, so this path builds the popup at most once.
                    if (!field.isShowing) return
                    // A popup the caller set between install and first show is kept.
                    if (field.componentPopupMenu == null) {
                        field.componentPopupMenu = createPopup(field).component
                    }
                    field.removeHierarchyListener(this)
                }
            })
        }
    }

    /**
     * One adapter is shared by every watched container; installRecursively on the added child also
     * covers a whole subtree added in one call.
     */
    private val children = object : ContainerAdapter() {
        override fun componentAdded(event: ContainerEvent) = installRecursively(event.child)
    }

    /**
     * Each action takes its label from the bundle key "text.context." plus the fallback. If the
     * platform has an action registered under id, copyFrom replaces that with the platform
     * presentation and shortcut.
     */
    fun createPopup(field: JTextComponent): ActionPopupMenu {
        val manager = ActionManager.getInstance()
        val group = DefaultActionGroup()

        fun add(
            id: String,
            fallback: String,
            enabled: () -> Boolean,
            perform: () -> Unit,
        ) {
            group.add(object : DumbAwareAction(
                BrilaVioBundle.message("text.context.$fallback"),
            ) {
                init {
                    manager.getAction(id)?.let(::copyFrom)
                    // This lets the actions work inside modal dialogs.
                    setEnabledInModalContext(true)
                }

                // update reads Swing state, so it runs on the EDT.
                override fun getActionUpdateThread() = ActionUpdateThread.EDT

                override fun update(event: AnActionEvent) {
                    event.presentation.isEnabled = enabled()
                }

                override fun actionPerformed(event: AnActionEvent) {
                    // Enablement is checked again at click time, because the selection or
                    // clipboard can change after the last update.
                    if (enabled()) perform()
                }
            })
        }

        add("\$Cut", "cut", { field.editable && field.hasSelection() }) {
            // The copy must come first; replacing the selection first would leave selectedText
            // empty.
            field.copySelection(); field.replaceSelection("")
        }
        add("\$Copy", "copy", { field.hasSelection() }) { field.copySelection() }
        add("\$Paste", "paste", {
            // This only checks that a string flavor is offered. If getContents still returns null,
            // nothing is inserted; with no selection, replaceSelection inserts at the caret.
            field.editable && CopyPasteManager.getInstance().areDataFlavorsAvailable(DataFlavor.stringFlavor)
        }) {
            (CopyPasteManager.getInstance()
                .getContents<String>(DataFlavor.stringFlavor))?.let(field::replaceSelection)
        }
        add("EditorDelete", "delete", { field.editable && field.hasSelection() }) {
            field.replaceSelection("")
        }
        group.addSeparator()
        // Enabled only when there is text to select.
        add("\$SelectAll", "select.all", { field.isEnabled && field.document.length > 0 }, field::selectAll)

        // The target component makes the field the data context for the popup's actions.
        return manager.createActionPopupMenu("EditorPopup", group).also { it.setTargetComponent(field) }
    }

    /**
     * For example, a caret at offset 5 with nothing selected gives 5 == 5, so false. A disabled
     * field always reports no selection.
     */
    private fun JTextComponent.hasSelection(): Boolean = isEnabled && selectionStart != selectionEnd
    private val JTextComponent.editable: Boolean get() = isEnabled && isEditable

    private fun JTextComponent.copySelection() {
        // selectedText is null when nothing is selected, and the clipboard is then left unchanged.
        selectedText?.let {
            CopyPasteManager.getInstance().setContents(StringSelection(it))
        }
    }
}
