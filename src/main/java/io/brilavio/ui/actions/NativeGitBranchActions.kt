/*
 * Finds the Git repositories that hold the selected dependency matches and lets the user create
 * one branch in all of them at once, first in a start-point popup and then in a naming dialog.
 * repositories() maps each match to its worktree root. It reuses the IDE's repository for that
 * root, or registers an external one that this object owns until dispose() unregisters it.
 * showCreateBranch() expects that list. It offers only start points that every repository has,
 * then passes the chosen ref and the dialog's answers to GitBrancher.
 */
package io.brilavio.ui.actions

import com.intellij.dvcs.repo.Repository
import com.intellij.dvcs.repo.VcsRepositoryCreator
import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import git4idea.GitVcs
import git4idea.branch.GitBrancher
import git4idea.repo.GitRepository
import git4idea.repo.GitRepositoryManager
import io.brilavio.BrilaVioBundle
import io.brilavio.model.DependencyMatch
import io.brilavio.services.GitWorkspaceService
import java.nio.file.Path

internal class NativeGitBranchActions(
    private val project: Project,
    owner: Disposable
) : Disposable {
    private val manager = GitRepositoryManager.getInstance(project)

    // Repositories registered by this instance for roots the IDE does not track; removed on dispose.
    private val external = mutableMapOf<Path, GitRepository>()

    init {
        // Registering with owner makes dispose() run when owner is disposed, so external
        // repositories never outlive it.
        Disposer.register(owner, this)
    }

    /**
     * Synchronized because this and dispose() both touch external. If any match lacks a worktree
     * root or readable root, error throws and no list is returned. Two matches in the same
     * worktree give one path key, so getOrPut returns one repository and distinctBy keeps a single
     * entry.
     */
    @Synchronized
    fun repositories(items: List<DependencyMatch>): List<GitRepository> =
        items.map { match ->
            val root = GitWorkspaceService.findWorktreeRoot(match.projectPath)
                ?: error(BrilaVioBundle.message("git.unavailable.message"))
            // Normalizing keeps the map key stable, so "/a/b/../b" and "/a/b" share one external
            // repository.
            val path = root.toAbsolutePath().normalize()
            // Refreshing first lets a root created after the last VFS refresh still be found.
            val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
                ?: error("Cannot read Git root: $path")
            (manager.getRepositoryForRoot(file)
                ?: external.getOrPut(path) { createExternalRepository(file) })
                .also { it.update() }
        }.distinctBy { it.root.path }

    /**
     * Creates the repository with this object as its parent disposable and registers it with the
     * manager, so Git operations can use it. Throws if no Git creator is registered or the root is
     * not a valid repository.
     */
    private fun createExternalRepository(root: VirtualFile): GitRepository {
        val creator = VcsRepositoryManager.EP_NAME.extensionList
            .firstOrNull { it.vcsKey == GitVcs.getKey() }
            ?: error("Git repository creator is unavailable")
        val repository = creator.createRepositoryIfValid(project, root, this) as? GitRepository
            ?: error("Cannot create Git repository: ${root.path}")
        manager.addExternalRepository(root, repository)
        return repository
    }

    fun showCreateBranch(
        repositories: List<GitRepository>,
        suggestedName: String,
        onStart: () -> Boolean,
        onComplete: () -> Unit
    ) {
        if (repositories.isEmpty()) return
        // "HEAD" starts the new branch at each repository's current commit.
        val current = BranchSource("HEAD", BrilaVioBundle.message("git.base.current"))
        // Only branches present in every selected repository are offered as a start point.
        val common = repositories.map { repository ->
            (repository.branches.localBranches + repository.branches.remoteBranches)
                .map { it.fullName }
                .toSet()
        }.reduce { left, right -> left intersect right }
        // Builds labels from sorted full ref names. For example, refs/heads/dev is labelled "dev",
        // and refs/remotes/origin/main gets the remote label built from "origin/main".
        val branches = common.sorted().map { branch ->
            BranchSource(
                branch,
                if (branch.startsWith("refs/remotes/"))
                    BrilaVioBundle.message(
                        "git.base.remote",
                        branch.removePrefix("refs/remotes/")
                    )
                else branch.removePrefix("refs/heads/")
            )
        }

        JBPopupFactory.getInstance()
            .createPopupChooserBuilder(listOf(current) + branches)
            .setTitle(BrilaVioBundle.message("git.base.choose", repositories.size))
            .setItemChosenCallback { base ->
                val startPoint = base.ref
                val dialog = CreateGitBranchDialog(
                    project,
                    repositories,
                    base.label,
                    suggestedName
                )
                // On cancel, or when onStart refuses, nothing runs and onComplete is not called,
                // so onComplete only follows a true onStart.
                if (!dialog.showAndGet() || !onStart()) {
                    return@setItemChosenCallback
                }
                try {
                    val brancher = GitBrancher.getInstance(project)
                    // Either path uses the same start ref in every repository; createBranch needs
                    // it per repository, hence associateWith.
                    if (dialog.checkout) {
                        brancher.checkoutNewBranchStartingFrom(
                            dialog.branchName,
                            startPoint,
                            repositories,
                            onComplete
                        )
                    } else {
                        brancher.createBranch(
                            dialog.branchName,
                            repositories.associateWith { startPoint },
                            onComplete
                        )
                    }
                } catch (error: Exception) {
                    // onComplete is called here so that the caller's started state is still closed
                    // when the brancher throws.
                    onComplete()
                    Messages.showErrorDialog(
                        project,
                        error.message.orEmpty(),
                        BrilaVioBundle.message("git.new.branch")
                    )
                }
            }
            .createPopup()
            .showCenteredInCurrentWindow(project)
    }

    @Synchronized
    override fun dispose() {
        // Unregisters every root this object added; clearing makes a second dispose do nothing.
        external.values.forEach { manager.removeExternalRepository(it.root) }
        external.clear()
    }

    /**
     * toString returns label because the popup chooser shows items by their string form.
     */
    private data class BranchSource(val ref: String, val label: String) {
        override fun toString() = label
    }
}
