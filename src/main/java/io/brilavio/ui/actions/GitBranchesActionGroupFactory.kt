/*
 * Turns a Git repository snapshot into a nested popup menu for one dependency row: the current
 * branch as a label, submenus for local and remote branches, a new-branch entry and a worktree
 * submenu. Every enabled entry only forwards to a Callbacks method, so the menu holds no Git logic
 * of its own. The snapshot is read when create runs, so the menu shows the repository as it was at
 * that moment.
 */
package io.brilavio.ui.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator

import io.brilavio.BrilaVioBundle
import io.brilavio.model.DependencyMatch
import io.brilavio.model.GitRepositorySnapshot

import java.nio.file.Path

/**
 * Builds Git actions for a dependency row.
 *
 * The factory only composes the menu; the actual work is handed to [Callbacks].
 */
class GitBranchesActionGroupFactory(
    private val callbacks: Callbacks
) {

    /** Creates the dependency-specific Git menu for one [item]. */
    fun create(
        item: DependencyMatch,
        snapshot: GitRepositorySnapshot?,
    ): DefaultActionGroup = DefaultActionGroup(
        BrilaVioBundle.message("git.branches.action"),
        true
    ).also { group ->
        group.templatePresentation.icon = AllIcons.Vcs.Branch

        // Without a snapshot, the menu holds only a disabled notice and skips all branch and
        // worktree entries.
        if (snapshot == null) {
            group.add(IdeActions.disabled(
                BrilaVioBundle.message("git.unavailable.message")
            ))
            return@also
        }

        group.add(IdeActions.disabled(
            BrilaVioBundle.message("git.current.branch", snapshot.currentBranch)
        ))
        group.add(Separator.getInstance())

        // Maps each branch name to the non-current worktree that has it checked out, dropping
        // detached worktrees; if two worktrees report the same branch, toMap keeps the later one.
        val worktreesByBranch = snapshot.worktrees
            .filterNot { it.isCurrent }
            .mapNotNull { worktree -> worktree.branch?.let { it to worktree } }
            .toMap()

        val localGroup = DefaultActionGroup(
            BrilaVioBundle.message("git.local.branches"),
            true
        )
        snapshot.localBranches.forEach { branch ->
            val worktree = worktreesByBranch[branch]
            // The order of these checks matters: the current branch is tested first, so it stays a
            // disabled ticked label even if another worktree also holds it, and a branch checked
            // out elsewhere opens that worktree instead of being switched to.
            when {
                branch == snapshot.currentBranch ->
                    localGroup.add(IdeActions.disabled("✓ $branch"))
                worktree != null ->
                    localGroup.add(IdeActions.action(
                        BrilaVioBundle.message("git.branch.in.worktree", branch),
                        perform = { callbacks.openProject(worktree.path) }
                    ))
                else ->
                    localGroup.add(IdeActions.action(branch) {
                        callbacks.switchLocal(item, branch)
                    })
            }
        }
        group.add(localGroup)

        if (snapshot.remoteBranches.isNotEmpty()) {
            val remoteGroup = DefaultActionGroup(
                BrilaVioBundle.message("git.remote.branches"),
                true
            )
            // The local name is everything after the first slash, so origin/feature/x gives
            // feature/x, and a name with no slash is kept whole. Whether that local branch already
            // exists is checked on click against the snapshot's list.
            snapshot.remoteBranches.forEach { remoteBranch ->
                val localName = remoteBranch.substringAfter('/')
                remoteGroup.add(IdeActions.action(remoteBranch) {
                    callbacks.switchRemote(
                        item,
                        remoteBranch,
                        localName,
                        snapshot.localBranches.contains(localName)
                    )
                })
            }
            group.add(remoteGroup)
        }

        group.add(Separator.getInstance())
        group.add(IdeActions.action(
            BrilaVioBundle.message("git.new.branch"),
            AllIcons.General.Add
        ) {
            callbacks.createBranch(item)
        })

        val worktreesGroup = DefaultActionGroup(
            BrilaVioBundle.message("git.worktrees"),
            true
        )
        // Each label joins status markers, so a current main worktree on dev reads "✓ dev · main",
        // and a detached worktree shows the detached text instead of a branch name. The current
        // worktree is disabled because it is already open.
        snapshot.worktrees.forEach { worktree ->
            val label = buildString {
                if (worktree.isCurrent) append("✓ ")
                append(worktree.branch ?: BrilaVioBundle.message("git.detached"))
                if (worktree.isMain) append(" · main")
                if (worktree.isLocked) append(" · locked")
                if (worktree.isPrunable) append(" · prunable")
            }
            if (worktree.isCurrent) {
                worktreesGroup.add(IdeActions.disabled(label))
            } else {
                worktreesGroup.add(IdeActions.action(label, AllIcons.Nodes.Folder) {
                    callbacks.openProject(worktree.path)
                })
            }
        }
        worktreesGroup.add(Separator.getInstance())
        worktreesGroup.add(IdeActions.action(
            BrilaVioBundle.message("git.new.worktree"),
            AllIcons.General.Add
        ) {
            callbacks.createWorktree(item, snapshot.localBranches)
        })
        group.add(worktreesGroup)
    }

    /** Operations triggered by the menu entries. */
    interface Callbacks {
        fun openProject(path: Path)
        fun switchLocal(item: DependencyMatch, branch: String)
        fun switchRemote(
            item: DependencyMatch,
            branch: String,
            localName: String,
            localExists: Boolean,
        )
        fun createBranch(item: DependencyMatch)
        fun createWorktree(item: DependencyMatch, localBranches: List<String>)
    }
}
