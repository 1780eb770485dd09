/*
 * Reads npm version strings and ranges. compareVersions and numericParts take a version or the
 * base version of a simple range ("^1.2.0", "~1.2", "workspace:^1.0.0"), so a declared reference
 * can stand in for a version; missing minor or patch parts count as 0. matches tests a version
 * against an npm range (^, ~, x-ranges, comparators, hyphen ranges and ||) with npm's rule that a
 * pre-release only satisfies a comparator set naming the same major.minor.patch with a
 * pre-release. Null means the answer cannot be decided from the strings: unparseable versions,
 * dist-tags, workspace: references, paths and urls.
 */
package io.brilavio.services

object DependencyVersionMatcher {
    fun compareVersions(left: String, right: String): Int? {
        val leftVersion = baseVersion(left) ?: return null
        val rightVersion = baseVersion(right) ?: return null
        return leftVersion.compareTo(rightVersion)
    }

    fun numericParts(version: String): Triple<Long, Long, Long>? =
        baseVersion(version)?.let { Triple(it.major, it.minor, it.patch) }

    fun matches(range: String, version: String): Boolean? {
        val reference = range.trim()
        // Workspace, alias, path, git and url references name no version range.
        if (reference.contains(':') || reference.contains('/') || reference.contains('\\')) return null
        val candidate = parseVersion(version.trim())?.toVersion() ?: return null
        var decided = false
        for (set in reference.split("||")) {
            val comparators = comparatorSet(set.trim()) ?: return null
            if (satisfies(candidate, comparators)) decided = true
        }
        return decided
    }

    private data class Version(
        val major: Long,
        val minor: Long,
        val patch: Long,
        val prerelease: List<String> = emptyList(),
    ) : Comparable<Version> {
        override fun compareTo(other: Version): Int {
            compareValues(major, other.major).takeIf { it != 0 }?.let { return it }
            compareValues(minor, other.minor).takeIf { it != 0 }?.let { return it }
            compareValues(patch, other.patch).takeIf { it != 0 }?.let { return it }
            // A release sorts after its pre-releases.
            if (prerelease.isEmpty() || other.prerelease.isEmpty()) {
                return other.prerelease.size.coerceAtMost(1) - prerelease.size.coerceAtMost(1)
            }
            for (index in 0 until minOf(prerelease.size, other.prerelease.size)) {
                val left = prerelease[index]
                val right = other.prerelease[index]
                val leftNumber = left.toLongOrNull()
                val rightNumber = right.toLongOrNull()
                val comparison = when {
                    leftNumber != null && rightNumber != null -> compareValues(leftNumber, rightNumber)
                    leftNumber != null -> -1
                    rightNumber != null -> 1
                    else -> left.compareTo(right)
                }
                if (comparison != 0) return comparison
            }
            return compareValues(prerelease.size, other.prerelease.size)
        }

        fun sameCore(other: Version): Boolean = major == other.major && minor == other.minor && patch == other.patch
    }

    /** A version whose missing or wildcard parts are null. */
    private data class Partial(
        val major: Long?,
        val minor: Long?,
        val patch: Long?,
        val prerelease: List<String>,
    ) {
        fun toVersion(): Version? =
            if (major == null || minor == null || patch == null) null else Version(major, minor, patch, prerelease)
    }

    private data class Comparator(val operator: String, val version: Version) {
        fun test(candidate: Version): Boolean {
            val comparison = candidate.compareTo(version)
            return when (operator) {
                ">" -> comparison > 0
                ">=" -> comparison >= 0
                "<" -> comparison < 0
                "<=" -> comparison <= 0
                else -> comparison == 0
            }
        }
    }

    private val partialPattern = Regex(
        """^[=v]*(\d+|[xX*])(?:\.(\d+|[xX*]))?(?:\.(\d+|[xX*]))?(?:-([0-9A-Za-z-]+(?:\.[0-9A-Za-z-]+)*))?(?:\+[0-9A-Za-z-]+(?:\.[0-9A-Za-z-]+)*)?$""",
    )
    private val comparatorPattern = Regex("""^(<=|>=|<|>|=|~>|~|\^)?(.*)$""")
    private val hyphenPattern = Regex("""^(\S+)\s+-\s+(\S+)$""")

    /**
     * Once a part is a wildcard or missing, the parts after it count as wildcards too.
     */
    private fun parseVersion(text: String): Partial? {
        val match = partialPattern.matchEntire(text) ?: return null
        val parts = (1..3).map { match.groupValues[it] }
        val numbers = mutableListOf<Long?>()
        for (part in parts) {
            val number = if (numbers.any { it == null }) null else part.toLongOrNull()
            if (number == null && part.isNotEmpty() && part.any(Char::isDigit)) return null
            numbers += number
        }
        val prerelease = match.groupValues[4].takeIf { it.isNotEmpty() }?.split('.').orEmpty()
        return Partial(numbers[0], numbers[1], numbers[2], prerelease)
    }

    /** "^1.2" gives 1.2.0; wildcards, comparators and compound ranges give null. */
    private fun baseVersion(text: String): Version? {
        val bare = text.trim().removePrefix("workspace:").let { value ->
            listOf("^", "~>", "~", "=").firstOrNull(value::startsWith)?.let { value.removePrefix(it) } ?: value
        }.trim()
        val match = partialPattern.matchEntire(bare) ?: return null
        if ((1..3).any { match.groupValues[it].firstOrNull()?.isDigit() == false }) return null
        val partial = parseVersion(bare) ?: return null
        return Version(partial.major ?: return null, partial.minor ?: 0, partial.patch ?: 0, partial.prerelease)
    }

    /** An empty list matches every release. Null marks a set that is not an npm range, such as a tag. */
    private fun comparatorSet(set: String): List<Comparator>? {
        hyphenPattern.matchEntire(set)?.let { hyphen ->
            val from = parseVersion(hyphen.groupValues[1]) ?: return null
            val to = parseVersion(hyphen.groupValues[2]) ?: return null
            return lowerBound(from) + upperBound(to)
        }
        // ">= 1.2.3" is read as ">=1.2.3".
        val tokens = set.replace(Regex("""(<=|>=|<|>|=|~>|~|\^)\s+"""), "$1").split(Regex("""\s+""")).filter(String::isNotEmpty)
        return tokens.flatMap { token ->
            val match = comparatorPattern.matchEntire(token) ?: return null
            val partial = parseVersion(match.groupValues[2]) ?: return null
            desugar(match.groupValues[1], partial)
        }
    }

    private fun desugar(operator: String, partial: Partial): List<Comparator> {
        val (major, minor, patch) = Triple(partial.major, partial.minor, partial.patch)
        val exact = partial.toVersion()
        return when (operator) {
            "~", "~>" -> when {
                major == null -> emptyList()
                minor == null -> listOf(atLeast(major, 0, 0), below(major + 1, 0, 0))
                else -> listOf(exact?.let { Comparator(">=", it) } ?: atLeast(major, minor, 0), below(major, minor + 1, 0))
            }
            "^" -> when {
                major == null -> emptyList()
                minor == null -> listOf(atLeast(major, 0, 0), below(major + 1, 0, 0))
                patch == null -> listOf(atLeast(major, minor, 0), if (major == 0L) below(0, minor + 1, 0) else below(major + 1, 0, 0))
                else -> listOf(
                    Comparator(">=", exact!!),
                    when {
                        major != 0L -> below(major + 1, 0, 0)
                        minor != 0L -> below(0, minor + 1, 0)
                        else -> below(0, 0, patch + 1)
                    },
                )
            }
            ">" -> when {
                major == null -> listOf(below(0, 0, 0))
                minor == null -> listOf(atLeast(major + 1, 0, 0))
                patch == null -> listOf(atLeast(major, minor + 1, 0))
                else -> listOf(Comparator(">", exact!!))
            }
            "<" -> when {
                major == null -> listOf(below(0, 0, 0))
                minor == null -> listOf(below(major, 0, 0))
                patch == null -> listOf(below(major, minor, 0))
                else -> listOf(Comparator("<", exact!!))
            }
            ">=" -> lowerBound(partial)
            "<=" -> upperBound(partial)
            else -> when {
                major == null -> emptyList()
                minor == null -> listOf(atLeast(major, 0, 0), below(major + 1, 0, 0))
                patch == null -> listOf(atLeast(major, minor, 0), below(major, minor + 1, 0))
                else -> listOf(Comparator("=", exact!!))
            }
        }
    }

    private fun lowerBound(partial: Partial): List<Comparator> = when {
        partial.major == null -> emptyList()
        else -> listOf(Comparator(">=", partial.toVersion() ?: Version(partial.major, partial.minor ?: 0, 0)))
    }

    private fun upperBound(partial: Partial): List<Comparator> = when {
        partial.major == null -> emptyList()
        partial.minor == null -> listOf(below(partial.major + 1, 0, 0))
        partial.patch == null -> listOf(below(partial.major, partial.minor + 1, 0))
        else -> listOf(Comparator("<=", partial.toVersion()!!))
    }

    private fun atLeast(major: Long, minor: Long, patch: Long) = Comparator(">=", Version(major, minor, patch))

    // The "-0" pre-release keeps pre-releases of the next version outside the range.
    private fun below(major: Long, minor: Long, patch: Long) = Comparator("<", Version(major, minor, patch, listOf("0")))

    private fun satisfies(candidate: Version, comparators: List<Comparator>): Boolean {
        if (!comparators.all { it.test(candidate) }) return false
        if (candidate.prerelease.isEmpty()) return true
        return comparators.any { it.version.prerelease.isNotEmpty() && it.version.sameCore(candidate) }
    }
}
