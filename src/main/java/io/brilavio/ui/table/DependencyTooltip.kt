/*
 * Builds the tooltip for one dependency row as a title plus a description. The description is a
 * list of text parts joined by `<p>`: match type, used and target versions, delta state, then
 * optional branch, path-count and help lines. Message keys are derived from enum constant names.
 * The data is XML-escaped before it is joined.
 */
package io.brilavio.ui.table

import com.intellij.openapi.util.text.StringUtil

import io.brilavio.BrilaVioBundle
import io.brilavio.model.DependencyMatch

import java.util.Locale

/** Builds the tooltip content for a dependency row. */
internal object DependencyTooltip {
    /**
     * Prepares the description without the HTML wrapper: parts are separated by `<p>`, and XML
     * characters in the data are escaped.
     */
    fun presentation(item: DependencyMatch): DependencyInfoTooltipPresentation {
        val lines = mutableListOf<String>()
        // A constant named A_B becomes key "match.a.b".
        val matchKey = item.matchType.name.lowercase(Locale.ROOT).replace('_', '.')
        lines.add(presentationText(presentationMessage("match.$matchKey")))
        // A blank version is shown as the delta.unknown message, and the same applies to the
        // target version.
        val used = presentationMessage("dependency.tooltip.used", item.dependencyVersion.ifBlank { presentationMessage("delta.unknown") })
        val target = presentationMessage("dependency.tooltip.target", item.currentVersion.ifBlank { presentationMessage("delta.unknown") })
        // Each version is escaped separately and joined with a raw `<br>`, so the break stays
        // markup. These two lines are not shortened, unlike those passed to presentationText.
        lines.add(listOf(used, target).joinToString("<br>", transform = StringUtil::escapeXmlEntities))
        val deltaKey = item.versionDelta.name.lowercase(Locale.ROOT).replace('_', '.')
        lines.add(
            presentationText(
                presentationMessage(
                    "dependency.tooltip.state",
                    presentationMessage("delta.$deltaKey"),
                ),
            ),
        )
        // The dirty marker is appended before truncation, so on a long branch name it can be cut
        // off.
        if (item.branch.isNotBlank()) {
            lines.add(
                presentationText(
                    presentationMessage("dependency.tooltip.branch", item.branch) +
                        if (item.isDirty) " \u00b7 ${presentationMessage("dependency.tooltip.dirty")}" else "",
                ),
            )
        }
        if (item.impact.chains.isNotEmpty() || item.impact.cycles.isNotEmpty()) {
            lines.add(
                presentationText(
                    presentationMessage(
                        "dependency.tooltip.paths",
                        item.impact.chains.size,
                        item.impact.cycles.size,
                    ),
                ),
            )
        }
        // The help text is escaped but not shortened.
        if (item.impact.chains.size > 1) {
            lines.add(StringUtil.escapeXmlEntities(presentationMessage("dependency.tree.version.help")))
        }
        // hasDetails uses the same condition as the path-count line, so the tooltip offers details
        // only when that line is present.
        return DependencyInfoTooltipPresentation(
            title = item.projectName,
            description = lines.joinToString("<p>"),
            hasDetails =
                item.impact.chains.isNotEmpty() ||
                    item.impact.cycles.isNotEmpty(),
        )
    }

    private fun presentationText(value: String): String {
        // Shortening happens before escaping, so entities are never split. A 130-character text
        // keeps 120 characters plus an ellipsis, and the escaped result can still grow past that
        // length.
        val maxLength = 120
        val short = if (value.length > maxLength) value.take(maxLength) + "\u2026" else value
        return StringUtil.escapeXmlEntities(short)
    }

    private fun presentationMessage(
        key: String,
        vararg args: Any,
    ): String = BrilaVioBundle.message(key, *args)
}
