/*
 * Appends version strings to a SimpleColoredComponent with search highlighting, splitting each
 * version into a main part and a postfix according to the display mode. appendConsumerVersionText
 * uses appendVersionText to list a consumer's versions and an optional update target, all in one
 * status colour.
 */
package io.brilavio.ui.table

import com.intellij.ui.SimpleColoredComponent
import com.intellij.util.ui.UIUtil
import io.brilavio.configuration.VersionDisplayMode
import io.brilavio.model.ConsumerDependencyInfo
import java.awt.Color

internal fun appendVersionText(
    component: SimpleColoredComponent,
    value: String,
    presentation: DependencyVersionPresentation,
    mode: VersionDisplayMode,
    query: String,
    color: Color,
    tagColor: Color = color,
) {
    val parts = presentation.split(value)
    // FULL mode, or a version with no postfix, prints the value unchanged in one colour.
    if (mode == VersionDisplayMode.FULL || parts.postfix.isEmpty()) {
        appendSearchHighlighted(component, value, query, color, false)
        return
    }
    // An unrecognised postfix stays attached to the prefix as it is, but is shown in the dimmed
    // colour.
    if (!parts.recognized) {
        appendSearchHighlighted(component, parts.prefix, query, color, false)
        appendSearchHighlighted(component, parts.postfix, query, UIUtil.getContextHelpForeground(), false)
        return
    }

    // For a recognised postfix, trailing "-" or "+" is trimmed from the prefix. For example, a
    // prefix "1.2.3-" and postfix "beta" render as "1.2.3 · beta", with the tag in tagColor.
    appendSearchHighlighted(component, parts.prefix.trimEnd('-', '+'), query, color, false)
    appendSearchHighlighted(component, " · ", query, UIUtil.getContextHelpForeground(), false)
    appendSearchHighlighted(component, parts.postfix, query, tagColor, false)
}

internal fun appendConsumerVersionText(
    component: SimpleColoredComponent,
    info: ConsumerDependencyInfo,
    presentation: DependencyVersionPresentation,
    mode: VersionDisplayMode,
    query: String,
) {
    val display = ConsumerVersionPresentation.display(info)
    val color = ConsumerVersionPresentation.color(display.status)
    // Versions are separated by ", ", then an update target follows after " → ", for example "1.0,
    // 1.1 → 2.0". tagColor is not passed, so tags share the status colour.
    display.versions.forEachIndexed { index, version ->
        if (index > 0) appendSearchHighlighted(component, ", ", query, color, false)
        appendVersionText(component, version, presentation, mode, query, color)
    }
    display.updateVersion?.let { version ->
        appendSearchHighlighted(component, " → ", query, color, false)
        appendVersionText(component, version, presentation, mode, query, color)
    }
}
