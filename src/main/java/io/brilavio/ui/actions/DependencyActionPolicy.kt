/*
 * Decides whether a configured action may be offered for the current selection of dependency
 * matches. An action must be runnable, must allow bulk use when more than one item is selected,
 * and must apply to the selection. The built-in setTargetVersion action applies only to direct
 * matches or to linked ones declared in the manifest, and then only when every selected item
 * qualifies.
 */
package io.brilavio.ui.actions

import io.brilavio.configuration.ActionPresetCatalog
import io.brilavio.model.ConfiguredActionState
import io.brilavio.model.DependencyMatch
import io.brilavio.model.MatchType

internal object DependencyActionPolicy {
  fun isRunnable(action: ConfiguredActionState): Boolean {
    return action.name.isNotBlank() && (action.command.isNotBlank() || ActionPresetCatalog.isBuiltIn(action))
  }

  /**
   * Bulk defaults to more than one selected item, so a single selection skips the availableInBulk
   * check.
   */
  fun isAvailableForSelection(action: ConfiguredActionState, selected: List<DependencyMatch>, bulk: Boolean = selected.size > 1): Boolean {
    return isRunnable(action) && (!bulk || action.availableInBulk) && appliesToWholeSelection(action, selected)
  }

  fun applicableItems(action: ConfiguredActionState, selected: List<DependencyMatch>): List<DependencyMatch> {
    return if (action.builtInId == ActionPresetCatalog.SET_TARGET_VERSION_ID) selected.filter(::canSetTargetVersion) else selected
  }

  fun canSetTargetVersion(item: DependencyMatch): Boolean {
    return when (item.matchType) {
      MatchType.DIRECT -> true
      // Comparing with true treats a missing linked dependency as not settable.
      MatchType.LINKED -> item.linkedDependency?.declaredInManifest == true
      else -> false
    }
  }

  fun appliesToWholeSelection(action: ConfiguredActionState, selected: List<DependencyMatch>): Boolean {
    val applicable = applicableItems(action, selected)
    // For example, three selected items of which two qualify give false for setTargetVersion.
    // Other actions need only a non-empty selection.
    return applicable.isNotEmpty() && (action.builtInId != ActionPresetCatalog.SET_TARGET_VERSION_ID || applicable.size == selected.size)
  }
}
