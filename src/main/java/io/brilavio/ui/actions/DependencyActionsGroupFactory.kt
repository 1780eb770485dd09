/*
 * Builds the right-click menu for a dependency match row. The menu acts on the whole selection, or
 * on the clicked row when nothing is selected. All enablement checks and side effects go through
 * the injected Callbacks, so the factory keeps no state between calls and each call returns a
 * fresh group. Git entries come from GitBranchesActionGroupFactory and are rewrapped as a submenu.
 * Entries that make sense only for several items appear only in bulk mode, while single-item
 * entries stay present but disabled when several items are targeted.
 */
package io.brilavio.ui.actions

import com.intellij.icons.AllIcons
import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import io.brilavio.BrilaVioBundle
import io.brilavio.model.ConfiguredActionState
import io.brilavio.model.DependencyMatch
import io.brilavio.model.GitRepositorySnapshot
import io.brilavio.ui.ConfiguredActionIcons
import io.brilavio.ui.components.BrilaVioIcons
import java.awt.datatransfer.StringSelection
import java.nio.file.Path

class DependencyActionsGroupFactory(
    private val gitGroups: GitBranchesActionGroupFactory,
    private val callbacks: Callbacks
) {
    /**
     * Host-side hooks for the menu. Every long-running entry asks canStart before enabling,
     * passing whether the action may run in parallel along with the items it would touch.
     */
    interface Callbacks {
        fun configuredActions(): List<ConfiguredActionState>
        fun canStart(parallel: Boolean, items: List<DependencyMatch>): Boolean
        fun openProject(item: DependencyMatch)
        fun attachProjects(items: List<DependencyMatch>)
        fun canAttach(item: DependencyMatch): Boolean
        fun excludeDirectories(paths: List<Path>)
        fun createBranches(items: List<DependencyMatch>)
        fun canPublishRecursively(items: List<DependencyMatch>): Boolean
        fun publishRecursively(items: List<DependencyMatch>)
        fun clearSelection()
        fun execute(
            action: ConfiguredActionState,
            items: List<DependencyMatch>,
            dependencyName: String,
            bulk: Boolean
        )
    }

    fun create(
        item: DependencyMatch,
        dependencyName: String,
        selectedItems: List<DependencyMatch>,
        gitSnapshot: GitRepositorySnapshot?
    ): DefaultActionGroup {
        val actions = DefaultActionGroup()
        // If a selection exists, the clicked item is not added to it. For example, 3 selected rows
        // give 3 targets and bulk is true, while an empty selection gives just the clicked item
        // and bulk is false.
        val targetItems = selectedItems.ifEmpty { listOf(item) }
        val bulk = targetItems.size > 1
        // The header separator shows the selected count in bulk mode and the project name
        // otherwise.
        actions.add(Separator.create(
            if (bulk) BrilaVioBundle.message("context.selected.count", targetItems.size)
            else item.projectName
        ))
        actions.add(IdeActions.action(
            BrilaVioBundle.message("table.action.open"),
            AllIcons.Actions.MenuOpen,
            perform = { targetItems.forEach { callbacks.openProject(it) } }
        ))
        val revealLabel = RevealFileAction.getActionName()
        actions.add(IdeActions.action(
            revealLabel,
            AllIcons.Nodes.Folder,
            enabled = { RevealFileAction.isDirectoryOpenSupported() },
            perform = { targetItems.forEach { RevealFileAction.openDirectory(it.projectPath) } }
        ))
        actions.add(IdeActions.action(
            BrilaVioBundle.message("table.action.attach"),
            AllIcons.General.Add,
            enabled = {
                targetItems.all { callbacks.canAttach(it) } &&
                    callbacks.canStart(false, targetItems)
            },
            perform = { callbacks.attachProjects(targetItems) }
        ))
        // Enabled only for a single target whose snapshot has a real branch; the
        // "detached/unknown" marker is excluded.
        actions.add(IdeActions.action(
            BrilaVioBundle.message("table.action.copy.branch"),
            AllIcons.Actions.Copy,
            enabled = {
                !bulk && gitSnapshot != null && gitSnapshot.currentBranch != "detached/unknown"
            },
            perform = {
                CopyPasteManager.getInstance().setContents(StringSelection(gitSnapshot!!.currentBranch))
            }
        ))
        // The exclude submenu always offers the projects themselves, deduplicated so repeated
        // paths produce one entry each.
        val excludeGroup = DefaultActionGroup(BrilaVioBundle.message("exclude.title"), true)
        excludeGroup.add(IdeActions.action(
            BrilaVioBundle.message("exclude.project"),
            perform = { callbacks.excludeDirectories(targetItems.map { it.projectPath }.distinct()) }
        ))
        // A parent entry is offered only when every target shares one parent. For example, /ws/a
        // and /ws/b give /ws, while /ws/a and /other/b give null. A null parent collapses to a
        // single null and is skipped as well.
        val sharedParent = targetItems.map { it.projectPath.parent }.distinct().singleOrNull()
        // Requiring a grandparent keeps a filesystem root from being offered for exclusion.
        if (sharedParent != null && sharedParent.parent != null) {
            excludeGroup.add(IdeActions.action(
                BrilaVioBundle.message("exclude.parent", sharedParent.fileName),
                perform = { callbacks.excludeDirectories(listOf(sharedParent)) }
            ))
        }
        actions.add(excludeGroup)

        val gitGroup = gitGroups.create(item, gitSnapshot)
        // Copies the text, icon and children of the git group into a popup whose own update
        // disables it in bulk mode, without a snapshot, or when canStart refuses.
        actions.add(object : DefaultActionGroup(gitGroup.templatePresentation.text, true) {
            init {
                templatePresentation.icon = gitGroup.templatePresentation.icon
                addAll(*gitGroup.getChildActionsOrStubs())
            }

            override fun update(event: AnActionEvent) {
                event.presentation.isEnabled =
                    !bulk && gitSnapshot != null && callbacks.canStart(false, targetItems)
            }
        })

        // Branch creation and recursive publish are added only when there are several targets.
        if (bulk) {
            actions.add(createBranchesAction(targetItems))
            actions.add(IdeActions.action(
                BrilaVioBundle.message("publish.recursive.action"),
                BrilaVioIcons.recursivePublish,
                enabled = { callbacks.canPublishRecursively(targetItems) },
                perform = { callbacks.publishRecursively(targetItems) }
            ))
        }
        // User-configured actions come after the built-in entries and receive the same target
        // list.
        addConfiguredActions(actions, targetItems, dependencyName)
        if (bulk) {
            actions.add(Separator.getInstance())
            actions.add(IdeActions.action(
                BrilaVioBundle.message("context.clear.selection"),
                AllIcons.Actions.Cancel,
                perform = callbacks::clearSelection
            ))
        }
        return actions
    }

    /**
     * bulk defaults from the list size, so callers that omit it get the same value that create
     * computed.
     */
    private fun addConfiguredActions(
        actions: DefaultActionGroup,
        items: List<DependencyMatch>,
        dependencyName: String,
        bulk: Boolean = items.size > 1
    ) {
        // Only runnable states are listed. The separator is added only when at least one remains,
        // so an empty list leaves no dangling divider.
        val actionStates = callbacks.configuredActions().filter(DependencyActionPolicy::isRunnable)
        if (actionStates.isNotEmpty()) {
            actions.add(Separator.getInstance())
        }
        actionStates.forEach { actionState ->
            actions.add(IdeActions.action(
                actionState.name,
                ConfiguredActionIcons.icon(actionState.iconId),
                enabled = {
                    DependencyActionPolicy.isAvailableForSelection(actionState, items, bulk) &&
                        callbacks.canStart(actionState.parallel, items)
                },
                perform = { callbacks.execute(actionState, items, dependencyName, bulk) }
            ))
        }
    }

    /**
     * Each item needs a worktree root, because branches are created per worktree, and the list
     * must be non-empty.
     */
    private fun createBranchesAction(items: List<DependencyMatch>): DumbAwareAction = IdeActions.action(
        BrilaVioBundle.message("git.new.branch.bulk"),
        AllIcons.Vcs.Branch,
        enabled = {
            items.isNotEmpty() &&
                items.all { it.worktreeRoot != null } &&
                callbacks.canStart(false, items)
        },
        perform = { callbacks.createBranches(items) }
    )
}
