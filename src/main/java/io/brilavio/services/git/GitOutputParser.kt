/*
 * Parses git output without running git: a branch name from a status header, a change flag from
 * porcelain lines, and worktree records from porcelain worktree-list output.
 */
package io.brilavio.services.git

import io.brilavio.model.GitWorktreeInfo
import java.nio.file.Path

/** Parses Git command output into branch names, change flags and worktree records. */
object GitOutputParser {
    fun branchFromStatus(status: String): String = when {
        status.startsWith("No commits yet on ") -> status.removePrefix("No commits yet on ")
        status.startsWith("Initial commit on ") -> status.removePrefix("Initial commit on ")
        status.startsWith("HEAD (no branch)") -> "detached/unknown"
        else -> status.substringBefore("...").substringBefore(" [").ifBlank { "detached/unknown" }
    }

    fun hasChanges(statusLines: List<String>): Boolean =
        statusLines.any { it.length >= 2 && (it[0] != ' ' || it[1] != ' ') }

    fun worktrees(output: String, currentRoot: Path?): List<GitWorktreeInfo> =
        output.trim().split(Regex("\\n\\s*\\n")).filter(String::isNotBlank).mapIndexedNotNull { index, block ->
            val lines = block.lines()
            val path = lines.firstOrNull { it.startsWith("worktree ") }?.removePrefix("worktree ")?.let(Path::of)
                ?: return@mapIndexedNotNull null
            // Both paths are made absolute and normalized so that dotted or relative forms still
            // match.
            val current = currentRoot?.let(::normalize) == normalize(path)
            GitWorktreeInfo(
                path = path,
                branch = lines.firstOrNull { it.startsWith("branch ") }?.removePrefix("branch refs/heads/"),
                head = lines.firstOrNull { it.startsWith("HEAD ") }?.removePrefix("HEAD "),
                isMain = index == 0,
                isCurrent = current,
                isLocked = lines.any { it == "locked" || it.startsWith("locked ") },
                isPrunable = lines.any { it == "prunable" || it.startsWith("prunable ") },
            )
        }

    private fun normalize(path: Path): Path = path.toAbsolutePath().normalize()
}
