/*
 * Reads what the plug-in shows about git: the worktree that holds a path, its branch and dirty
 * state, the other worktrees of its repository, and a repository snapshot for the branch menus.
 * The worktree root is found on disk (the nearest folder with a .git directory or file); everything
 * else comes from the git command line through GitCommandRunner and GitOutputParser. Nothing here
 * throws: a path outside git gives a blank branch or no snapshot, and a failed git call gives the
 * detached/unknown marker.
 */
package io.brilavio.services

import io.brilavio.model.GitRepositorySnapshot
import io.brilavio.model.GitState
import io.brilavio.services.git.GitCommandRunner
import io.brilavio.services.git.GitOutputParser
import java.nio.file.Files
import java.nio.file.Path

object GitWorkspaceService {
    private const val UNKNOWN_BRANCH = "detached/unknown"

    /** A porcelain v1 status line: two status letters, a space and a path. */
    private val STATUS_LINE = Regex("^[ MTADRCU?!]{2} .+")

    /** The nearest folder at or above [path] holding `.git`, absolute and normalized; null outside git. */
    fun findWorktreeRoot(path: Path): Path? {
        var current: Path? = path.toAbsolutePath().normalize()
        while (current != null) {
            if (Files.exists(current.resolve(".git"))) return current
            current = current.parent
        }
        return null
    }

    /** Branch, dirty state and worktree of the checkout holding [root]; untracked files count only when asked. */
    fun readState(root: Path, includeUntracked: Boolean): GitState = runCatching {
        val worktreeRoot = findWorktreeRoot(root) ?: return GitState("", false, false, null)
        val status = status(worktreeRoot, if (includeUntracked) "normal" else "no")
            ?: return GitState(UNKNOWN_BRANCH, false, false, worktreeRoot)
        GitState(
            branch = branch(status),
            isDirty = GitOutputParser.hasChanges(status.filter(STATUS_LINE::matches)),
            isLinkedWorktree = isLinkedWorktree(worktreeRoot),
            worktreeRoot = worktreeRoot,
        )
    }.getOrElse { GitState(UNKNOWN_BRANCH, false, false, null) }

    /** The other worktrees of the repositories that hold [projects]. */
    fun relatedWorktreeRoots(projects: List<Path>): List<Path> =
        projects.mapNotNull(::findWorktreeRoot).distinct().flatMap { root ->
            runCatching {
                val list = GitCommandRunner.run(root, listOf("worktree", "list", "--porcelain"))
                if (!list.isSuccess) return@runCatching emptyList<Path>()
                GitOutputParser.worktrees(list.output, root)
                    .filterNot { it.isCurrent }
                    .map { it.path.toAbsolutePath().normalize() }
            }.getOrDefault(emptyList())
        }.distinct()

    /** Current branch, local and remote branches and worktrees of the repository holding [path]; null outside git. */
    fun repositorySnapshot(path: Path): GitRepositorySnapshot? = runCatching {
        val root = findWorktreeRoot(path) ?: return null
        val status = status(root, "no") ?: return null
        val worktrees = GitCommandRunner.run(root, listOf("worktree", "list", "--porcelain"))
        GitRepositorySnapshot(
            currentBranch = branch(status),
            localBranches = branches(root, "refs/heads"),
            // refs/remotes/<remote>/HEAD only points at another remote branch.
            remoteBranches = branches(root, "refs/remotes").filterNot { it.endsWith("/HEAD") },
            worktrees = if (worktrees.isSuccess) GitOutputParser.worktrees(worktrees.output, root) else emptyList(),
        )
    }.getOrNull()

    /** The lines of `git status --porcelain=v1 --branch`, or null when git fails. */
    private fun status(root: Path, untrackedFiles: String): List<String>? {
        val result = GitCommandRunner.run(
            root,
            listOf("status", "--porcelain=v1", "--branch", "--untracked-files=$untrackedFiles"),
        )
        return if (result.isSuccess) result.output.lines() else null
    }

    /** The branch from the `## ` header of the status lines. */
    private fun branch(status: List<String>): String =
        status.firstOrNull { it.startsWith("## ") }
            ?.let { GitOutputParser.branchFromStatus(it.removePrefix("## ")) }
            ?: UNKNOWN_BRANCH

    /** Names under [prefix] without it, e.g. refs/remotes/origin/main gives origin/main. */
    private fun branches(root: Path, prefix: String): List<String> {
        val result = GitCommandRunner.run(root, listOf("for-each-ref", "--format=%(refname:lstrip=2)", prefix))
        if (!result.isSuccess) return emptyList()
        return result.output.lines().map(String::trim).filter(String::isNotEmpty)
    }

    /**
     * A main worktree holds a .git directory. A .git file belongs to a linked worktree or to a
     * submodule, and only a linked worktree has a git directory apart from the common one.
     */
    private fun isLinkedWorktree(root: Path): Boolean {
        if (!Files.isRegularFile(root.resolve(".git"))) return false
        val result = GitCommandRunner.run(root, listOf("rev-parse", "--git-dir", "--git-common-dir"))
        if (!result.isSuccess) return false
        val directories = result.output.lines().filter(String::isNotBlank).map { root.resolve(it.trim()).normalize() }
        return directories.size == 2 && directories[0] != directories[1]
    }
}
