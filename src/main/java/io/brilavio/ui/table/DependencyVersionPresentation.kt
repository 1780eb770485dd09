/*
 * Splits a version string into a numeric prefix and a trailing postfix, and compares two versions
 * on both parts. compare splits both strings. It passes the trimmed prefixes to
 * VersionDeltaCalculator and reports the postfix as SAME or DIFFERENT only when both splits were
 * recognized. The postfix regex is compiled once per instance.
 */
package io.brilavio.ui.table

import io.brilavio.model.VersionDelta
import io.brilavio.services.DependencyVersionMatcher
import io.brilavio.services.scanning.VersionDeltaCalculator

internal class DependencyVersionPresentation(pattern: String) {
    enum class PostfixStatus { SAME, DIFFERENT, UNKNOWN }

    data class Parts(val prefix: String, val postfix: String, val recognized: Boolean) {
        /**
         * Whitespace and trailing '-', '+' or '.' are trimmed, so the prefix "1.2.3-" compares as
         * "1.2.3".
         */
        val comparablePrefix: String
            get() = prefix.trim().trimEnd('-', '+', '.')
    }

    data class Comparison(
        val used: Parts,
        val target: Parts,
        val prefixDelta: VersionDelta,
        val postfixStatus: PostfixStatus,
    )

    /**
     * A blank pattern falls back to the default. An invalid pattern leaves regex null, and split
     * then uses its core-based fallback.
     */
    private val regex = runCatching {
        Regex(pattern.ifBlank { DEFAULT_POSTFIX_REGEX })
    }.getOrNull()

    fun compare(usedVersion: String, targetVersion: String): Comparison {
        val used = split(usedVersion)
        val target = split(targetVersion)
        val status = if (used.recognized && target.recognized) {
            if (used.postfix == target.postfix) PostfixStatus.SAME else PostfixStatus.DIFFERENT
        } else {
            PostfixStatus.UNKNOWN
        }
        return Comparison(
            used = used,
            target = target,
            prefixDelta = VersionDeltaCalculator.calculate(used.comparablePrefix, target.comparablePrefix),
            postfixStatus = status,
        )
    }

    fun split(version: String): Parts {
        // Strings rejected by numericParts are kept whole and unrecognized, so comparing them
        // always gives an UNKNOWN postfix status.
        if (DependencyVersionMatcher.numericParts(version) == null) {
            return Parts(prefix = version, postfix = "", recognized = false)
        }
        // A core of three dot-separated numbers is required. "1.2" has none, so it stays whole and
        // unrecognized.
        val core = NUMERIC_VERSION.find(version) ?: return Parts(version, "", false)
        val coreEnd = core.range.last + 1
        val match = regex?.find(version)
        // Capture group 1 is preferred. A pattern without groups uses the whole match.
        val postfixGroup = when {
            match == null -> null
            match.groups.size > 1 -> match.groups[1]
            else -> match.groups[0]
        }
        // The postfix must be non-empty, start after the numeric core and end at the last
        // non-whitespace character. Example: for "1.2.3-jre" with the default regex, the core ends
        // at 5 and group 1 "jre" spans 6..8, which equals the last index. The result is prefix
        // "1.2.3-" and postfix "jre".
        if (postfixGroup?.value?.isNotEmpty() == true &&
            postfixGroup.range.first >= coreEnd &&
            postfixGroup.range.last == version.trimEnd().lastIndex
        ) {
            return Parts(
                prefix = version.substring(0, postfixGroup.range.first),
                postfix = version.substring(postfixGroup.range.first),
                recognized = true,
            )
        }
        val postfix = version.substring(coreEnd)
        return Parts(version.substring(0, coreEnd), postfix, postfix.isBlank())
    }

    companion object {
        const val DEFAULT_POSTFIX_REGEX = "[-+](.+)$"
        private val NUMERIC_VERSION = Regex("\\d+\\.\\d+\\.\\d+")
    }
}
