/*
 * Turns a branch query into a case-insensitive predicate. A blank query or the all-branches label
 * matches everything, and plain text is a substring test. `re:` and /slash/ forms are regex
 * searches, while `*` or `?` globs become anchored whole-name regexes. A pattern that fails to
 * compile gives an invalid matcher that rejects everything.
 */
package io.brilavio.ui.state

import kotlin.text.Regex
import kotlin.text.RegexOption

/** Compiles and evaluates branch search queries. */
internal class BranchMatcher private constructor(
    val isValid: Boolean,
    private val predicate: (String) -> Boolean
) {
    fun matches(branch: String): Boolean = predicate(branch)

    companion object {
        fun compile(pattern: String, allBranchesLabel: String): BranchMatcher {
            val query = pattern.trim()
            // The label is compared after trimming, but case-sensitively.
            if (query.isEmpty() || query == allBranchesLabel) {
                return BranchMatcher(true) { true }
            }
            val hasGlob = query.contains('*') || query.contains('?')
            val explicitRegex = query.startsWith("re:") ||
                (query.length >= 2 && query.startsWith('/') && query.endsWith('/'))
            val regexSource = when {
                query.startsWith("re:") -> query.removePrefix("re:")
                query.length >= 2 && query.startsWith('/') && query.endsWith('/') ->
                    query.substring(1, query.length - 1)
                hasGlob -> globToRegex(query)
                else -> null
            }
            if (regexSource == null) {
                // Plain text matches anywhere, so 'feat' matches 'Feature/login'.
                return BranchMatcher(true) { branch -> branch.contains(query, ignoreCase = true) }
            }
            // A bad pattern such as 're:(' makes Regex throw, and the matcher then reports isValid
            // false and rejects every branch.
            val regex = runCatching { Regex(regexSource, RegexOption.IGNORE_CASE) }.getOrNull()
                ?: return BranchMatcher(false) { false }
            // `*` and `?` deliberately mean an anchored branch-name pattern. The explicit re:/.../
            // forms stay in regex-search semantics (match anywhere), even when they contain `*` or `?`.
            return BranchMatcher(true, if (hasGlob && !explicitRegex) regex::matches else regex::containsMatchIn)
        }

        // Escapes regex metacharacters, so 'release-1.*' becomes '^release-1\..*$', which matches
        // 'release-1.2' but not 'release-102'.
        private fun globToRegex(glob: String): String = buildString {
            append('^')
            for (char in glob) {
                when (char) {
                    '*' -> append(".*")
                    '?' -> append('.')
                    '.', '^', '$', '+', '(', ')', '[', ']', '{', '}', '|', '\\' -> {
                        append('\\')
                        append(char)
                    }
                    else -> append(char)
                }
            }
            append('$')
        }
    }
}
