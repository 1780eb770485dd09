/*
 * Asks the user for each of a configured action's arguments in declaration order, one modal input
 * dialog at a time. Answers are prefilled from defaults by argument name and returned trimmed, in
 * that order. Cancelling any dialog abandons the whole prompt with null.
 */
package io.brilavio.ui.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import io.brilavio.BrilaVioBundle
import io.brilavio.model.ConfiguredActionState
import io.brilavio.ui.ConfiguredActionIcons

class ConfiguredActionArgumentPrompter(private val project: Project) {
  fun prompt(action: ConfiguredActionState, defaults: Map<String, String> = emptyMap()): Map<String, String>? {
    if (action.arguments.isEmpty()) return emptyMap()
    val values = linkedMapOf<String, String>()
    for (argument in action.arguments) {
      // Loops on one argument until the answer is accepted. A blank answer to a required argument
      // shows an error and asks again, while an optional one keeps the blank.
      while (true) {
        val label = argument.prompt.ifBlank { argument.name }
        val value = Messages.showInputDialog(
          project,
          label,
          action.name,
          ConfiguredActionIcons.icon(action.iconId),
          defaults[argument.name].orEmpty(),
          null,
        ) ?: return null
        if (!argument.required || value.isNotBlank()) {
          values[argument.name] = value.trim()
          break
        }
        Messages.showErrorDialog(project, BrilaVioBundle.message("action.argument.required", label), action.name)
      }
    }
    return values
  }
}
