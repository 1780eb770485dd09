/*
 * Describes one project that uses a dependency: where it lives, its git branch and dirty state,
 * the requested and current versions with how they compare, and optional impact and link details.
 */
package io.brilavio.model

import java.nio.file.Path

data class DependencyMatch(
    val projectName: String,
    val projectPath: Path,
    val dependencyVersion: String,
    val currentVersion: String,
    val branch: String,
    val isDirty: Boolean,
    val isLinkedWorktree: Boolean = false,
    val worktreeRoot: Path? = null,
    val matchType: MatchType,
    val versionDelta: VersionDelta,
    val impact: DependencyImpact = DependencyImpact(),
    val linkedDependency: LinkedDependencyInfo? = null,
    val consumerDependency: ConsumerDependencyInfo? = null,
)
