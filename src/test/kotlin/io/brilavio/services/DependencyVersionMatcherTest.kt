/*
 * Checks DependencyVersionMatcher against npm-style range strings and its version comparison
 * helpers. The first test runs a table of (range, version, expected) triples through matches and
 * collects every case whose answer differs, so one failure reports all wrong cases at once. A null
 * expectation marks an input the matcher must refuse to decide. The second test checks the sign of
 * compareVersions for versions, simple ranges and unreadable input, and how numericParts reads a
 * short range.
 */
package io.brilavio.services

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DependencyVersionMatcherTest {
    /** Each case: range, version, expected answer (null = undecidable). */
    private fun assertMatches(vararg cases: Triple<String, String, Boolean?>) {
        // A case passes only when matches returns exactly the expected value, so returning true or
        // false where null is expected also counts as wrong.
        val wrong = cases.filter { (range, version, expected) -> DependencyVersionMatcher.matches(range, version) != expected }
        // Comparing against an empty list makes the failure message print every mismatched triple.
        assertEquals(emptyList<Triple<String, String, Boolean?>>(), wrong)
    }

    /**
     * Worked edges in the table: a caret on 0.x fixes the minor, so ^0.2.3 rejects 0.3.0, and a
     * caret on 0.0.x fixes the patch, so ^0.0.3 rejects 0.0.4. A bare "1.2" means any 1.2.x, so it
     * rejects 1.3.0. ">1.2" excludes the whole of 1.2.x, while "<=1.2" includes 1.2.9. In "1.2 -
     * 1.4" the partial upper bound covers all of 1.4.x.
     */
    @Test
    fun `matches follows npm range forms`() = assertMatches(
        Triple("^1.2.3", "1.9.0", true),
        Triple("^1.2.3", "2.0.0", false),
        Triple("^1.2.3", "1.2.2", false),
        Triple("^0.2.3", "0.2.9", true),
        Triple("^0.2.3", "0.3.0", false),
        Triple("^0.0.3", "0.0.4", false),
        Triple("~1.2.3", "1.2.9", true),
        Triple("~1.2.3", "1.3.0", false),
        Triple("~1", "1.9.0", true),
        Triple("1.x", "1.5.0", true),
        Triple("1.2", "1.3.0", false),
        Triple("*", "3.0.0", true),
        Triple("", "3.0.0", true),
        Triple("1.2.3", "1.2.3", true),
        Triple("=v1.2.3", "1.2.4", false),
        Triple(">=1.2.0 <2.0.0", "1.5.0", true),
        Triple(">= 1.2.0 < 2.0.0", "2.0.0", false),
        Triple(">1.2", "1.2.9", false),
        Triple("<=1.2", "1.2.9", true),
        Triple("1.2.0 - 1.4.0", "1.4.0", true),
        Triple("1.2.0 - 1.4.0", "1.4.1", false),
        Triple("1.2 - 1.4", "1.4.9", true),
        Triple("^1.0.0 || ^3.0.0", "3.1.0", true),
        Triple("^1.0.0 || ^3.0.0", "2.0.0", false),
        // A pre-release satisfies only a comparator naming a pre-release of the same version.
        Triple("^1.2.3-beta.1", "1.2.3-beta.2", true),
        Triple("^1.2.3-beta.1", "1.3.0-beta.1", false),
        Triple("^1.2.3", "1.3.0-beta.1", false),
        Triple("^1.2.3", "2.0.0-0", false),
        // Tags, protocols and partial versions cannot be decided from the strings.
        Triple("latest", "1.0.0", null),
        Triple("workspace:*", "1.0.0", null),
        Triple("^1.0.0", "1.2", null),
    )

    @Test
    fun `compareVersions reads versions and simple ranges, null otherwise`() {
        // Here "1.10.0" is above "1.9.0" because the parts compare as numbers, not as text.
        // "alpha.2" is below "alpha.10" for the same reason, and "alpha.beta" is above "alpha.1"
        // because a word identifier ranks above a numeric one. "workspace:~2" equals 2.0.0, so the
        // protocol and operator are stripped and the missing parts read as zero.
        val results = listOf(
            "^1.2.0" to "1.2.0",
            "1.10.0" to "1.9.0",
            "1.0.0-alpha" to "1.0.0",
            "1.0.0-alpha.2" to "1.0.0-alpha.10",
            "1.0.0-alpha.beta" to "1.0.0-alpha.1",
            "workspace:~2" to "2.0.0",
            "latest" to "1.0.0",
            "1.x" to "1.0.0",
        ).map { (left, right) -> DependencyVersionMatcher.compareVersions(left, right)?.coerceIn(-1, 1) }
        // coerceIn reduces each result to its sign, so the expectations do not depend on the size
        // of the difference; null for "latest" and "1.x" passes through unchanged.
        assertEquals(listOf(0, 1, -1, -1, 1, 0, null, null), results)
        // "~1.2" loses its tilde, and the missing patch becomes 0, giving the Long triple (1, 2,
        // 0).
        assertEquals(Triple(1L, 2L, 0L), DependencyVersionMatcher.numericParts("~1.2"))
    }
}
