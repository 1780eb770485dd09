/*
 * Builds the HTML tooltip for a consumer-dependency row. The title is the project name, and the
 * description has up to three paragraphs joined by <p>: kind and sections, version lines joined by
 * <br>, and optional extras for pins, local projects and registry availability. Each text piece is
 * escaped before the tags are added, so <br> and <p> are the only markup in the result.
 */
package io.brilavio.ui.table

import com.intellij.openapi.util.text.StringUtil

import io.brilavio.BrilaVioBundle
import io.brilavio.model.DependencyMatch
import io.brilavio.model.RegistryLoadState

object ConsumerTooltip {
    fun presentation(item: DependencyMatch): DependencyInfoTooltipPresentation {
        // Throws IllegalArgumentException when the match has no consumer dependency, so only
        // consumer rows may be passed.
        val info = requireNotNull(item.consumerDependency)
        val kind = message(if (info.direct) "consumer.filter.direct" else "consumer.filter.transitive")
        // Direct dependencies list their own sections, and transitive ones list the sections they
        // come from.
        val sections = if (info.direct) info.sections.joinToString() else info.originSections.joinToString()
        val versions = buildList {
            if (info.direct) add(message("consumer.tooltip.declared", info.reference))
            val resolved = info.resolvedVersions.joinToString().ifBlank { message("consumer.tooltip.unknown") }
            add(message("consumer.tooltip.locked", resolved))
            // With no latest version, a state message is shown instead: READY, UNKNOWN, NOT_FOUND
            // and any other unlisted state all read as unknown.
            add(message("consumer.tooltip.latest", info.latestVersion ?: message(when (info.registryState) {
                RegistryLoadState.NOT_CHECKED -> "consumer.registry.state.not_checked"
                RegistryLoadState.LOADING -> "consumer.tooltip.checking"
                RegistryLoadState.LOCAL_REFERENCE -> "consumer.tooltip.local"
                else -> "consumer.tooltip.unknown"
            })))
        }
        val extras = buildList {
            if (info.resolutions.isNotEmpty()) add(message("consumer.tooltip.pins", info.resolutions.size))
            if (info.localProjects.isNotEmpty()) add(message("consumer.tooltip.projects", info.localProjects.size))
            when (info.registryState) {
                RegistryLoadState.UNKNOWN, RegistryLoadState.NOT_FOUND ->
                    add(message("consumer.tooltip.registry.unavailable"))

                else -> Unit
            }
        }
        return DependencyInfoTooltipPresentation(
            title = item.projectName,
            description = buildList {
                // Blank parts are dropped, so an entry with no sections shows only its kind and no
                // dangling separator.
                add(listOf(kind, sections).filter { it.isNotBlank() }.joinToString(" · ").tooltipText())
                // Only the declared-reference line, which is index 0 and present only for direct
                // dependencies, is escaped without being cut to 120 characters.
                add(versions.mapIndexed { index, value ->
                    if (info.direct && index == 0) StringUtil.escapeXmlEntities(value) else value.tooltipText()
                }.joinToString("<br>"))
                if (extras.isNotEmpty()) add(extras.joinToString(" · ").tooltipText())
            }.joinToString("<p>"),
        )
    }

    private fun String.tooltipText(): String {
        // A 130-character string keeps its first 120 characters plus an ellipsis. Escaping runs
        // after the cut, so an entity is never split.
        val bounded = take(120)
        return StringUtil.escapeXmlEntities(if (length > 120) "$bounded…" else bounded)
    }

    private fun message(key: String, vararg args: Any): String = BrilaVioBundle.message(key, *args)
}
