/*
 * Immutable value holding the current branch, local and remote branch names, and worktrees.
 */
package io.brilavio.model

data class GitRepositorySnapshot(
    val currentBranch: String,
    val localBranches: List<String>,
    val remoteBranches: List<String>,
    val worktrees: List<GitWorktreeInfo>,
)
