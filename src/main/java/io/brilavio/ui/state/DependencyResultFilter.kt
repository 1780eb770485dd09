/*
 * Decides whether one dependency match row passes the tool window's current filters, and reports
 * whether any filter differs from its default. In matches, checks run in order: consumer type,
 * missing-target visibility, attached roots, branch pattern and selected services. A free-text
 * search across many row fields comes last.
 */
package io.brilavio.ui.state

import io.brilavio.model.DependencyMatch
import io.brilavio.model.LocalDependencyProject
import io.brilavio.model.MatchType
import java.nio.file.Path

internal data class DependencyResultFilter(
    val branchPattern: String,
    val allBranchesLabel: String,
    val selectedServices: Set<String>,
    val searchQuery: String,
    val showProjectsWithoutTarget: Boolean = false,
    val attachedRoots: Set<Path>? = null,
    val consumerTypes: ConsumerTypeFilter? = null
) {
    /**
     * Built once per instance and reused by every matches call; it is declared in the body, so it
     * is left out of equals, hashCode and copy arguments.
     */
    val branchMatcher = BranchMatcher.compile(branchPattern, allBranchesLabel)

    fun matches(item: DependencyMatch): Boolean = when {
        consumerTypes != null && !consumerTypes.matches(item) -> false
        // NOT_FOUND rows stay hidden unless the user opts in.
        item.matchType == MatchType.NOT_FOUND && !showProjectsWithoutTarget -> false
        else -> {
            val consumer = item.consumerDependency
            // Candidate paths are all of the consumer's local projects, or the row's own project
            // path when there is no consumer.
            val consumerPaths = consumer?.localProjects?.map(LocalDependencyProject::path) ?: listOf(item.projectPath)
            when {
                // Null means no root restriction, but an empty set rejects every row. Paths are
                // made absolute and normalized, and roots are used as given. Path.startsWith
                // compares whole name elements, so /a/bc does not fall under /a/b.
                attachedRoots != null && consumerPaths.none { path ->
                    attachedRoots.any { root -> path.toAbsolutePath().normalize().startsWith(root) }
                } -> false
                !branchMatcher.matches(item.branch) -> false
                // An empty selection admits every service.
                selectedServices.isNotEmpty() && item.projectName !in selectedServices -> false
                else -> {
                    // A blank query admits everything; otherwise one field containing the trimmed
                    // text, ignoring case, is enough, e.g. " core " matches project CoreApi.
                    val trimmed = searchQuery.trim()
                    trimmed.isEmpty() || item.projectName.contains(trimmed, ignoreCase = true) ||
                        consumerPaths.any { it.toString().contains(trimmed, ignoreCase = true) } ||
                        consumer?.let {
                            it.sections.any { section -> section.contains(trimmed, ignoreCase = true) } ||
                                it.reference.contains(trimmed, ignoreCase = true) ||
                                it.resolvedVersions.any { version -> version.contains(trimmed, ignoreCase = true) } ||
                                it.latestVersion?.contains(trimmed, ignoreCase = true) == true ||
                                it.localProjects.any { project -> project.branch.contains(trimmed, ignoreCase = true) }
                        } == true ||
                        item.branch.contains(trimmed, ignoreCase = true) ||
                        item.impact.chains.any { chain ->
                            chain.nodes.any { node -> node.packageName.contains(trimmed, ignoreCase = true) }
                        }
                }
            }
        }
    }

    /**
     * Also true for showProjectsWithoutTarget, which adds rows rather than removing them.
     */
    val isActive: Boolean
        get() = searchQuery.isNotBlank() || branchPattern != allBranchesLabel || selectedServices.isNotEmpty() ||
            showProjectsWithoutTarget || attachedRoots != null || consumerTypes?.isActive == true
}
