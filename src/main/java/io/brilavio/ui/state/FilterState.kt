/*
 * Holds the filter choices for the dependency results view and copies them into a
 * DependencyResultFilter on demand. The branch selection starts at the all-branches label.
 */
package io.brilavio.ui.state

internal class FilterState(
    allBranchesLabel: String
) {
    var selectedBranch: String = allBranchesLabel
    val selectedServices = linkedSetOf<String>()
    var allServices: List<String> = emptyList()
    var searchQuery: String = ""
    var showProjectsWithoutTarget: Boolean = false
    var isRebuildingBranchFilter: Boolean = false

    /**
     * The label is passed in again here, so the filter compares the branch against the label the
     * caller gives.
     */
    fun createFilter(allBranchesLabel: String): DependencyResultFilter = DependencyResultFilter(
        branchPattern = selectedBranch,
        allBranchesLabel = allBranchesLabel,
        selectedServices = selectedServices.toSet(),
        searchQuery = searchQuery,
        showProjectsWithoutTarget = showProjectsWithoutTarget
    )
}
