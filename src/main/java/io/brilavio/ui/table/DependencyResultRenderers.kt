/*
 * Maps each dependency match type to the badge, colour and tooltip shown in the results table's
 * source column, and holds small helpers shared by the table cells. dependencySourcePresentation
 * builds the badge with a localized description, while dependencySourceIcon returns only the
 * painted DependencySourceIcon for the same type. appendSearchHighlighted feeds a
 * SimpleColoredComponent fragment by fragment, marking every query occurrence; the colour helpers
 * give theme-aware selection and link colours.
 */
package io.brilavio.ui.table

import com.intellij.ui.JBColor
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.UIUtil

import io.brilavio.BrilaVioBundle
import io.brilavio.model.DependencyMatch
import io.brilavio.model.LinkedDependencyKind
import io.brilavio.model.LinkedDependencyTransport
import io.brilavio.model.MatchType

import java.awt.Color

import javax.swing.Icon

const val HOVER_ROW_PROPERTY = "brilaVio.hover.row"
const val HOVER_COLUMN_PROPERTY = "brilaVio.hover.column"
const val HOVER_PATH_OPEN_PROPERTY = "brilaVio.hover.path.open"

/**
 * Only the DIRECT and LINKED descriptions depend on the match's own data; every other type gets a
 * fixed tooltip.
 */
internal fun dependencySourcePresentation(item: DependencyMatch): DependencySourcePresentation {
    return when (item.matchType) {
        MatchType.DIRECT -> {
            // Keeps only chains of exactly two nodes, whose last node is the dependency itself, so
            // its kind tells which manifest section declares it; distinct runs on kinds, so each
            // kind adds one section.
            val sections = item.impact.chains
                .asSequence()
                .filter { chain -> chain.nodes.size == 2 }
                .mapNotNull { chain -> chain.nodes.lastOrNull()?.dependencyKind }
                .distinct()
                .map { kind -> kind.manifestSection }
                .toList()
            // Two kinds with sections A and B give "package.json · A, B"; with no two-node chain
            // the location is bare "package.json".
            val location = if (sections.isEmpty()) "package.json" else "package.json · ${sections.joinToString(", ")}"
            DependencySourcePresentation(
                marker = "D",
                color = JBColor(0x2E8B57, 0x5CBF88),
                description = BrilaVioBundle.message("dependency.source.direct.tooltip", location),
            )
        }

        MatchType.LINKED -> {
            // A LINKED match may carry no link details, in which case a generic tooltip replaces
            // the one naming kind, transport and path.
            val linked = item.linkedDependency
            DependencySourcePresentation(
                marker = "↗",
                color = JBColor(0x00897B, 0x6ED7C8),
                description = if (linked == null) {
                    BrilaVioBundle.message("dependency.source.linked.tooltip.unknown")
                } else {
                    // Kind and transport are first turned into localized text, then passed with
                    // the resolved path as arguments of the outer message.
                    BrilaVioBundle.message(
                        "dependency.source.linked.tooltip",
                        BrilaVioBundle.message(linked.kind.messageKey),
                        BrilaVioBundle.message(linked.transport.messageKey),
                        linked.resolvedPath.toString(),
                    )
                },
            )
        }

        MatchType.TRANSITIVE -> DependencySourcePresentation(
            marker = "T",
            color = JBColor(0x3574C7, 0x6CA6E8),
            description = BrilaVioBundle.message("dependency.source.transitive.tooltip"),
        )

        MatchType.LOCKFILE_ONLY -> DependencySourcePresentation(
            marker = "L",
            color = JBColor(0xB47700, 0xD9A441),
            description = BrilaVioBundle.message("dependency.source.lockfile.tooltip"),
        )

        MatchType.PROVIDER -> DependencySourcePresentation(
            marker = "S",
            color = JBColor(0x7856A8, 0xB28ADB),
            description = BrilaVioBundle.message("dependency.source.provider.tooltip"),
        )

        MatchType.NOT_FOUND -> DependencySourcePresentation(
            marker = "–",
            color = UIUtil.getContextHelpForeground(),
            description = BrilaVioBundle.message("match.not.found"),
        )
    }
}

/**
 * Repeats the markers and colours of dependencySourcePresentation; a badge changed in only one
 * place makes the icon and tooltip disagree.
 */
fun dependencySourceIcon(matchType: MatchType): Icon {
    return when (matchType) {
        MatchType.DIRECT -> DependencySourceIcon(
            marker = "D",
            color = JBColor(0x2E8B57, 0x5CBF88),
        )
        MatchType.LINKED -> DependencySourceIcon(
            marker = "↗",
            color = JBColor(0x00897B, 0x6ED7C8),
        )
        MatchType.TRANSITIVE -> DependencySourceIcon(
            marker = "T",
            color = JBColor(0x3574C7, 0x6CA6E8),
        )
        MatchType.LOCKFILE_ONLY -> DependencySourceIcon(
            marker = "L",
            color = JBColor(0xB47700, 0xD9A441),
        )
        MatchType.PROVIDER -> DependencySourceIcon(
            marker = "S",
            color = JBColor(0x7856A8, 0xB28ADB),
        )
        MatchType.NOT_FOUND -> DependencySourceIcon(
            marker = "–",
            color = UIUtil.getContextHelpForeground(),
        )
    }
}

/**
 * The when is exhaustive, so a new enum constant fails compilation until a bundle key is chosen
 * here.
 */
private val LinkedDependencyKind.messageKey: String
    get() = when (this) {
        LinkedDependencyKind.YARN_CLASSIC_LINK -> "dependency.link.kind.yarn.classic"
        LinkedDependencyKind.YARN_PORTAL -> "dependency.link.kind.yarn.portal"
        LinkedDependencyKind.YARN_PNP_LINK -> "dependency.link.kind.yarn.pnp"
        LinkedDependencyKind.YARN_WORKSPACE -> "dependency.link.kind.yarn.workspace"
        LinkedDependencyKind.YARN_PNP_WORKSPACE -> "dependency.link.kind.yarn.pnp.workspace"
        LinkedDependencyKind.PNPM_LINK -> "dependency.link.kind.pnpm.link"
        LinkedDependencyKind.PNPM_WORKSPACE -> "dependency.link.kind.pnpm.workspace"
        LinkedDependencyKind.NPM_LINK -> "dependency.link.kind.npm.link"
        LinkedDependencyKind.LINK_PROTOCOL -> "dependency.link.kind.link.protocol"
        LinkedDependencyKind.FILE_PROTOCOL -> "dependency.link.kind.file.protocol"
        LinkedDependencyKind.NODE_MODULES_LINK -> "dependency.link.kind.node.modules"
    }

private val LinkedDependencyTransport.messageKey: String
    get() = when (this) {
        LinkedDependencyTransport.SYMBOLIC_LINK -> "dependency.link.transport.symlink"
        LinkedDependencyTransport.WINDOWS_JUNCTION -> "dependency.link.transport.junction"
        LinkedDependencyTransport.PNP -> "dependency.link.transport.pnp"
        LinkedDependencyTransport.LOCAL_PROTOCOL -> "dependency.link.transport.protocol"
    }

/**
 * Ampersand must be replaced first, otherwise the "&lt;" produced later would become "&amp;lt;".
 */
internal fun escapeHtml(value: String): String {
    return value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
}

/**
 * Appends text as consecutive fragments, keeping the given colour and boldness and adding the
 * search-match style to each occurrence of the trimmed query.
 */
fun appendSearchHighlighted(
    component: SimpleColoredComponent,
    text: String,
    query: String,
    foreground: Color,
    bold: Boolean,
) {
    val normalizedQuery = query.trim()
    val baseStyle = if (bold) SimpleTextAttributes.STYLE_BOLD else SimpleTextAttributes.STYLE_PLAIN
    val baseAttributes = SimpleTextAttributes(baseStyle, foreground)
    // A blank or whitespace-only query highlights nothing.
    if (normalizedQuery.isEmpty()) {
        component.append(text, baseAttributes)
        return
    }

    // Case-insensitive matches are appended with the search-match style.
    var offset = 0
    while (offset < text.length) {
        // Fragments are cut from text, so they keep its own casing: text "React-DOM" with query "
        // dom " yields plain "React-" then highlighted "DOM".
        val matchIndex = text.indexOf(normalizedQuery, offset, ignoreCase = true)
        if (matchIndex < 0) {
            component.append(text.substring(offset), baseAttributes)
            break
        }
        if (matchIndex > offset) {
            component.append(text.substring(offset, matchIndex), baseAttributes)
        }
        component.append(
            text.substring(matchIndex, matchIndex + normalizedQuery.length),
            SimpleTextAttributes(baseStyle or SimpleTextAttributes.STYLE_SEARCH_MATCH, foreground),
        )
        // Resuming after the whole match keeps matches non-overlapping: "aaa" with query "aa"
        // gives one highlighted "aa" and a plain "a".
        offset = matchIndex + normalizedQuery.length
    }
    // Empty text skips the loop, so this still appends one empty fragment, as the blank-query
    // branch does.
    if (text.isEmpty()) {
        component.append(text, baseAttributes)
    }
}

/**
 * The theme key is tried first; when the theme lacks it the JBColor fallback supplies light and
 * dark variants.
 */
fun subtleTableSelectionBackground(): Color = JBColor.namedColor(
    "BrilaVio.Table.selectionBackground",
    JBColor(0xE1E3E6, 0x3A3D42),
)

internal fun ideActionForeground(): Color = JBColor.namedColor(
    "Link.activeForeground",
    JBColor(0x2F65CA, 0x8AB4F8),
)
