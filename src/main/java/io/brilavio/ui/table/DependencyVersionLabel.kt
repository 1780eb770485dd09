/*
 * Draws the version cell for one dependency row, with a source icon, colored text and an HTML
 * tooltip. Rows that carry a consumer dependency take a separate path: the icon, text and tooltip
 * come from the consumer helpers and the method returns early. All other rows split both versions
 * through a cached DependencyVersionPresentation. The prefix is colored by its VersionDelta and
 * the postfix by its PostfixStatus. The tooltip combines both statuses, the match type, the raw
 * postfixes and the source description.
 */
package io.brilavio.ui.table

import com.intellij.ui.JBColor
import com.intellij.ui.SimpleColoredComponent
import com.intellij.util.ui.JBUI
import io.brilavio.BrilaVioBundle
import io.brilavio.configuration.VersionDisplayMode
import io.brilavio.model.DependencyMatch
import io.brilavio.model.MatchType
import io.brilavio.model.VersionDelta

/**
 * Renders a dependency's version with prefix/postfix coloring, a source icon and a status tooltip.
 */
internal class DependencyVersionLabel : SimpleColoredComponent() {
    /**
     * This is the pattern the cached presentation was built from. It is null until the first
     * render, so the first call always builds a fresh presentation.
     */
    private var presentationPattern: String? = null
    private var presentation = DependencyVersionPresentation(
        DependencyVersionPresentation.DEFAULT_POSTFIX_REGEX,
    )

    init {
        // With the component transparent, the background painted behind it shows through instead
        // of an opaque fill.
        isOpaque = false
    }

    fun render(
        item: DependencyMatch,
        postfixRegex: String,
        searchQuery: String = "",
        mode: VersionDisplayMode = VersionDisplayMode.SEMVER_AND_TAG,
    ) {
        // Appended fragments accumulate, so without clearing them the text from the previous call
        // would stay in front of the new text.
        clear()
        // The regex is rebuilt only when the pattern changes. Rows rendered with the same pattern
        // reuse one compiled presentation instead of compiling a new one on every call.
        if (postfixRegex != presentationPattern) {
            presentation = DependencyVersionPresentation(postfixRegex)
            presentationPattern = postfixRegex
        }
        // Consumer rows return at the end of this block, so they never compute delta colors,
        // postfix status or match-type text.
        item.consumerDependency?.let { consumer ->
            icon = consumerSectionIcon(
                consumer.sections,
                consumer.resolutions.isNotEmpty(),
                !consumer.direct,
            )
            iconTextGap = JBUI.scale(6)
            appendConsumerVersionText(this, consumer, presentation, mode, searchQuery)
            toolTipText = "<html>${ConsumerTooltip.presentation(item).description}</html>"
            return
        }
        // Both the dependency version and the current version are split with the same pattern, so
        // their prefixes and postfixes line up for comparison.
        val comparison = presentation.compare(item.dependencyVersion, item.currentVersion)
        // Each delta maps to a bundle message and a light/dark JBColor pair. The when is
        // exhaustive over the enum, so a new VersionDelta constant will not compile until it gets
        // a branch here.
        val (statusText, statusColor) = when (comparison.prefixDelta) {
            VersionDelta.UP_TO_DATE -> BrilaVioBundle.message("delta.up.to.date") to JBColor(0x1E8E3E, 0x7BD88F)
            VersionDelta.AHEAD -> BrilaVioBundle.message("delta.ahead") to JBColor(0x7B61A8, 0xC6A0F6)
            VersionDelta.PATCH_BEHIND -> BrilaVioBundle.message("delta.patch.behind") to JBColor(0x2C7BE5, 0x68B3FF)
            VersionDelta.MINOR_BEHIND -> BrilaVioBundle.message("delta.minor.behind") to JBColor(0xD48A00, 0xFFC65C)
            VersionDelta.MAJOR_BEHIND -> BrilaVioBundle.message("delta.major.behind") to JBColor(0xE5534B, 0xFF7F7F)
            VersionDelta.UNKNOWN -> BrilaVioBundle.message("delta.unknown") to JBColor.GRAY
        }

        val source = dependencySourcePresentation(item)
        icon = DependencySourceIcon(source.marker, source.color)
        iconTextGap = JBUI.scale(6)

        // The postfix status gets its own color, separate from the prefix delta. A matching
        // version number with a different postfix therefore still stands out.
        val (postfixText, postfixColor) = when (comparison.postfixStatus) {
            DependencyVersionPresentation.PostfixStatus.SAME ->
                BrilaVioBundle.message("version.postfix.same") to JBColor(0x1E8E3E, 0x7BD88F)
            DependencyVersionPresentation.PostfixStatus.DIFFERENT ->
                BrilaVioBundle.message("version.postfix.different") to JBColor(0xD48A00, 0xFFC65C)
            DependencyVersionPresentation.PostfixStatus.UNKNOWN ->
                BrilaVioBundle.message("version.postfix.unknown") to JBColor.GRAY
        }
        // Only the version being rendered is drawn. The current version appears only in the
        // tooltip.
        appendVersionText(
            component = this,
            value = item.dependencyVersion,
            presentation = presentation,
            mode = mode,
            query = searchQuery,
            color = statusColor,
            tagColor = postfixColor,
        )
        val matchText = when (item.matchType) {
            MatchType.DIRECT -> BrilaVioBundle.message("match.direct")
            MatchType.LINKED -> BrilaVioBundle.message("match.linked")
            MatchType.TRANSITIVE -> BrilaVioBundle.message("match.transitive")
            MatchType.LOCKFILE_ONLY -> BrilaVioBundle.message("match.lockfile.only")
            MatchType.PROVIDER -> BrilaVioBundle.message("match.provider")
            MatchType.NOT_FOUND -> BrilaVioBundle.message("match.not.found")
        }
        val prefixStatus = BrilaVioBundle.message("version.prefix.status", statusText)
        val postfixStatus = BrilaVioBundle.message("version.postfix.status", postfixText)
        // The prefix and postfix status lines are joined with a newline here and turned into <br>
        // when the tooltip is assembled.
        val versionTooltip = BrilaVioBundle.message(
            "version.tooltip",
            item.dependencyVersion,
            item.currentVersion,
            "$prefixStatus\n$postfixStatus",
            matchText,
        )
        // An empty postfix is shown as the "absent" message rather than as blank text.
        val postfixDetails = BrilaVioBundle.message(
            "version.postfix.values",
            comparison.used.postfix.ifEmpty { BrilaVioBundle.message("version.postfix.absent") },
            comparison.target.postfix.ifEmpty { BrilaVioBundle.message("version.postfix.absent") },
        )
        // Each piece is escaped before its newlines become <br>. Doing it in the other order would
        // escape the <br> tags themselves, and skipping the escape would let markup in version
        // strings or messages be rendered.
        toolTipText = "<html>" +
            escapeHtml(versionTooltip).replace("\n", "<br>") +
            "<br>" + escapeHtml(postfixDetails).replace("\n", "<br>") +
            "<br><br>" + escapeHtml(source.description) +
            "</html>"
    }
}
