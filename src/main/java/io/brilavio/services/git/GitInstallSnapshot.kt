/*
 * Reads a GitInstallSnapshot by running git in the worktree that contains the project. It labels
 * HEAD, looks in the git directory for markers of an operation in progress, then parses the status
 * output for conflicts and for changed files that matter to the install. Null comes only when no
 * worktree root is found; if HEAD or status cannot be read, the snapshot is marked as operation
 * running.
 */
package io.brilavio.services.git

import io.brilavio.model.CurrentProjectInfo
import io.brilavio.process.ExternalProcessRunner
import io.brilavio.services.GitWorkspaceService
import io.brilavio.services.IdeNpmIntegration
import io.brilavio.services.actions.InstallWorkspaceScope
import java.nio.file.Files
import java.nio.file.Path

/**
 * Git state of the worktree around a package-install scope: the checked-out
 * identity, whether a merge/rebase-like operation or conflict is in progress,
 * and whether files relevant to the install are modified.
 */
data class GitInstallSnapshot(
    val identity: String,
    val operationRunning: Boolean,
    val dirtyDependencies: Boolean,
    /** Worktree root the snapshot was read from. */
    val root: Path? = null,
) {
    companion object {
        fun read(current: CurrentProjectInfo): GitInstallSnapshot? {
            val git = GitWorkspaceService.findWorktreeRoot(current.root) ?: return null
            val npm = InstallWorkspaceScope.root(current.root)
            // This local helper shadows the companion read, and every git call targets the
            // worktree root.
            fun read(vararg args: String) = ExternalProcessRunner.run(listOf("git", "-C", git.toString()) + args, git, 10, 3, false)
            val ref = read("symbolic-ref", "--quiet", "--short", "HEAD")
            // symbolic-ref fails on a detached HEAD, so only then is the commit hash read; on
            // branch main the label becomes branch:main.
            val commit = if (ref.exitCode == 0) ref else read("rev-parse", "HEAD")
            if (commit.exitCode != 0) return GitInstallSnapshot("unknown", true, false, git)
            val label = if (ref.exitCode == 0) {
                "branch:${ref.output.trim()}"
            } else {
                "HEAD:${commit.output.trim()}"
            }

            // In linked worktrees ".git" is a file pointing at the real git directory.
            val marker = git.resolve(".git")
            val gitDir = if (Files.isDirectory(marker)) {
                marker
            } else {
                runCatching {
                    // The file holds a line of the form gitdir: <path>, and a relative path is
                    // resolved against the worktree root. A read failure leaves gitDir null, so no
                    // operation is reported.
                    git.resolve(Files.readString(marker).trim().removePrefix("gitdir:").trim()).normalize()
                }.getOrNull()
            }
            val operationRunning = gitDir?.let { dir ->
                listOf("MERGE_HEAD", "CHERRY_PICK_HEAD", "rebase-merge", "rebase-apply", "sequencer")
                    .any { Files.exists(dir.resolve(it)) }
            } ?: false

            val status = read("status", "--porcelain=v1", "-z", "--untracked-files=normal")
            if (status.exitCode != 0) return GitInstallSnapshot(label, true, false, git)
            var conflict = false
            var installInputDirty = false
            // With -z, records are NUL-separated and paths are unquoted. Each record is two status
            // letters, a space and the path, so drop(3) yields the path.
            val records = status.output.split('\u0000')
            var index = 0
            while (index < records.size) {
                val line = records[index++]
                // Skips the empty record after the final NUL and anything too short to hold a code
                // and a path.
                if (line.length < 4) continue
                val code = line.take(2)
                // These codes are the unmerged states, such as UU for a file modified on both
                // sides.
                conflict = conflict || code in setOf("DD", "AU", "UD", "UA", "DU", "AA", "UU")
                installInputDirty = installInputDirty || IdeNpmIntegration.relevant(npm, git.resolve(line.drop(3)))
                // Renames and copies are followed by a separate record holding the original path.
                if (code.any { it == 'R' || it == 'C' } && index < records.size) {
                    val origin = records[index++]
                    installInputDirty = installInputDirty || IdeNpmIntegration.relevant(npm, git.resolve(origin))
                }
            }
            return GitInstallSnapshot(label, operationRunning || conflict, installInputDirty, git)
        }
    }
}
