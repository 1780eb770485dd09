/*
 * Immutable value holding the branch, dirty flag and linked-worktree flag; worktreeRoot may be
 * null.
 */
package io.brilavio.model

import java.nio.file.Path

data class GitState(
    val branch: String,
    val isDirty: Boolean,
    val isLinkedWorktree: Boolean,
    val worktreeRoot: Path?,
)
