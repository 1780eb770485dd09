/*
 * Immutable value describing one worktree: path, nullable branch and head, and main, current,
 * locked and prunable flags.
 */
package io.brilavio.model

import java.nio.file.Path

data class GitWorktreeInfo(
    val path: Path,
    val branch: String?,
    val head: String?,
    val isMain: Boolean,
    val isCurrent: Boolean,
    val isLocked: Boolean,
    val isPrunable: Boolean,
)
