/*
 * Suggests the next version for a published package from how one of its dependency targets moved.
 * The old reference, the new target and the package version are each parsed as full semantic
 * versions into BigInteger fields, so large numbers cannot overflow. Any input that fails to parse
 * gives null.
 */
package io.brilavio.services.actions

import java.math.BigInteger

object PublicationVersionTemplate {
    fun suggest(oldTargetReference: String, newTargetVersion: String, packageVersion: String): String? {
        val oldVersion = referenceVersion(oldTargetReference)?.let(::matchVersion)?.toVersion() ?: return null
        val target = matchVersion(newTargetVersion.trim().removePrefix("v"))?.toVersion() ?: return null
        val current = matchVersion(packageVersion.trim().removePrefix("v"))?.toVersion() ?: return null
        // Returns null when the target is a downgrade; prerelease tags are not compared, so
        // 1.2.3-rc and 1.2.3 count as equal here.
        if (
            target.major < oldVersion.major ||
            (target.major == oldVersion.major && target.minor < oldVersion.minor) ||
            (target.major == oldVersion.major && target.minor == oldVersion.minor && target.patch < oldVersion.patch)
        ) return null
        // Example: old ^1.2.3, target 1.3.0 and package 4.5.6 give 4.6.0; a target equal to the
        // old version still bumps the patch.
        val (major, minor, patch) = when {
            target.major != oldVersion.major -> Triple(current.major + BigInteger.ONE, BigInteger.ZERO, BigInteger.ZERO)
            target.minor != oldVersion.minor -> Triple(current.major, current.minor + BigInteger.ONE, BigInteger.ZERO)
            else -> Triple(current.major, current.minor, current.patch + BigInteger.ONE)
        }
        // Only the target's prerelease is carried over; build metadata is matched but dropped.
        return "$major.$minor.$patch${target.prerelease?.let { "-$it" }.orEmpty()}"
    }

    fun isValid(value: String): Boolean = matchVersion(value.trim()) != null

    fun referenceVersion(value: String): String? {
        val range = value.trim().removePrefix("workspace:").trim()
        // Two-character operators come first so ">=" is not cut as ">"; only one operator is
        // removed, and partial ranges such as "^1.2" give null.
        val operator = listOf(">=", "<=", "^", "~", ">", "<", "=").firstOrNull(range::startsWith).orEmpty()
        return range.removePrefix(operator).trim().removePrefix("v").takeIf { matchVersion(it) != null }
    }

    private data class Version(val major: BigInteger, val minor: BigInteger, val patch: BigInteger, val prerelease: String?)

    private val version = Regex("$NUMBER\\.$NUMBER\\.$NUMBER(?:-($IDENTIFIERS))?(?:\\+$IDENTIFIERS)?")

    private fun matchVersion(value: String) = version.matchEntire(value)?.takeIf {
        val prerelease = it.groupValues[4]
        /**
         * Numeric prerelease identifiers with a leading zero, such as "01", fail the match, while
         * "0" and "0a" pass.
         */
        prerelease.isEmpty() || prerelease.split('.').all { identifier ->
            identifier.length <= 1 || identifier[0] != '0' || identifier.any { c -> c !in '0'..'9' }
        }
    }

    private fun MatchResult.toVersion() = Version(
        BigInteger(groupValues[1]),
        BigInteger(groupValues[2]),
        BigInteger(groupValues[3]),
        groupValues[4].ifBlank { null },
    )

    private const val NUMBER = "(0|[1-9][0-9]*)"
    private const val IDENTIFIERS = "[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*"
}
