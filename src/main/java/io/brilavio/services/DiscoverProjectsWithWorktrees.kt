/*
 * Finds npm project paths under a root directory, then scans the roots of Git worktrees related to
 * those projects with the same depth limit and exclusions. Results from both passes are merged
 * without duplicates.
 */
package io.brilavio.services

import io.brilavio.services.scanning.NpmProjectDiscovery
import java.nio.file.Files
import java.nio.file.Path

internal suspend fun discoverProjectsWithWorktrees(
    rootDirectory: String,
    maxProjectDepth: Int,
    excludedDirectories: List<String>,
): List<Path> {
    val root = Path.of(rootDirectory)
    if (!Files.exists(root) || !Files.isDirectory(root)) {
        return emptyList()
    }

    // Depth is clamped to 0..64, so -3 becomes 0 and 100 becomes 64.
    val normalizedDepth = maxProjectDepth.coerceIn(NpmProjectDiscovery.UNLIMITED_DEPTH, NpmProjectDiscovery.MAX_CONFIGURABLE_DEPTH)
    // Exclusion strings that Path.of rejects are dropped instead of failing the scan.
    val excludedPaths = excludedDirectories.mapNotNull { rawPath ->
        runCatching { Path.of(rawPath) }.getOrNull()
    }

    val directProjects = NpmProjectDiscovery.collect(
        root,
        normalizedDepth,
        excludedPaths,
    )

    val relatedWorktreeRoots = GitWorkspaceService.relatedWorktreeRoots(directProjects)
        .asSequence()
        .filter { Files.exists(it) && Files.isDirectory(it) }
        .filterNot { relatedRoot -> relatedRoot.startsWith(root) }
        .flatMap { relatedRoot ->
            NpmProjectDiscovery.collect(
                relatedRoot,
                normalizedDepth,
                excludedPaths,
            ).asSequence()
        }
        .toList()

    // Duplicates are found by absolute normalized path, and the first occurrence is kept, so
    // direct projects win.
    return (directProjects + relatedWorktreeRoots)
        .distinctBy { it.toAbsolutePath().normalize() }
}
