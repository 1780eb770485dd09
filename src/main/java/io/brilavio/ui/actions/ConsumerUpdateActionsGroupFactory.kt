/*
 * Builds the popup menu of consumer update actions for the selected dependency matches, with one
 * entry per ConsumerUpdateMode. Each mode's changes are planned once while the menu is built, and
 * that result sets both the entry's label and its enabled state. When exactly one match is
 * selected, the menu also gets an entry for choosing a version by hand.
 */
package io.brilavio.ui.actions

import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import io.brilavio.BrilaVioBundle
import io.brilavio.model.DependencyMatch
import io.brilavio.services.actions.ConsumerDependencyVersionEditor
import io.brilavio.services.actions.ConsumerUpdateMode

internal object ConsumerUpdateActionsGroupFactory {
  fun create(
    items: List<DependencyMatch>,
    onUpdate: (List<DependencyMatch>, ConsumerUpdateMode) -> Unit,
    onChoose: (DependencyMatch) -> Unit,
  ): DefaultActionGroup {
    val title = when {
      items.size > 1 -> BrilaVioBundle.message("consumer.update.selected", items.size)
      else -> BrilaVioBundle.message("consumer.update.menu")
    }
    val group = DefaultActionGroup(title, true)
    ConsumerUpdateMode.entries.forEach { mode ->
      val planned = runCatching { ConsumerDependencyVersionEditor.changes(items, mode) }
      val error = planned.exceptionOrNull()?.message
      // The target version is appended only when the plan holds exactly one change, for example "→
      // 2.1.0". With several changes or none, the label is left bare.
      val version = planned.getOrNull()?.singleOrNull()?.version
      val label = BrilaVioBundle.message("consumer.update.${mode.key}") + version?.let { " \u2192 $it" }.orEmpty()
      group.add(IdeActions.action(label, enabled = { planned.isSuccess }) {
        onUpdate(items, mode)
      }.apply {
        // The planning exception's message takes the place of the hint, so a disabled entry shows
        // the reason it cannot run.
        templatePresentation.description = error ?: BrilaVioBundle.message("consumer.update.${mode.key}.hint")
      })
    }
    // Picking a version by hand only makes sense for a single match, so a multi-selection gets no
    // such entry.
    items.singleOrNull()?.let { item ->
      group.add(Separator.getInstance())
      group.add(IdeActions.action(BrilaVioBundle.message("consumer.choose.version")) {
        onChoose(item)
      })
    }
    return group
  }
}
