/*
 * Holds one tool window's mutable state: current project, filter, action and tree sub-states, and
 * scan roots confirmed or awaiting confirmation.
 */
package io.brilavio.ui.state

import io.brilavio.model.CurrentProjectInfo

internal class DependencyToolWindowState(allBranchesLabel: String) {
    var currentProject: CurrentProjectInfo? = null
    val filters = FilterState(allBranchesLabel)
    val actions = ActionExecutionState()
    val dependencyTree = DependencyTreeState()
    var confirmedScanRoot: String? = null
    var pendingScanConfirmationRoot: String? = null
}
