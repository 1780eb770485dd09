/*
 * Derives an npm publish tag from a branch name using a configurable regex and falls back to "dev"
 * when no tag can be found.
 */
package io.brilavio.configuration

object NpmPublishTagSuggester {
    const val DEFAULT_TAG = "dev"
    private val TAG_PATTERN = Regex("[A-Za-z0-9][A-Za-z0-9._-]*")
    private val SEMVER_RANGE_PATTERN = Regex(
        "(?i)^v?(?:0|[1-9]\\d*)(?:\\.(?:0|[1-9]\\d*|x|\\*)){0,2}(?:-[0-9A-Za-z.-]+)?(?:\\+[0-9A-Za-z.-]+)?$",
    )

    /**
     * This rejects tags that read as versions or ranges, such as "v2" or "1.2.x".
     */
    fun isValid(tag: String): Boolean = tag.matches(TAG_PATTERN) && !tag.matches(SEMVER_RANGE_PATTERN)

    fun suggest(branch: String?, pattern: String): String {
        if (branch.isNullOrBlank() || pattern.isBlank()) return DEFAULT_TAG
        // A bad pattern or a failed match gives the default. Otherwise group 1 is used when it is
        // non-blank, so "feature/(.+)" applied to "feature/login" gives "login".
        val match = runCatching { Regex(pattern).find(branch) }.getOrNull() ?: return DEFAULT_TAG
        val captured = if (match.groups.size > 1) match.groups[1]?.value else null
        return captured?.takeIf(String::isNotBlank) ?: match.value.takeIf(String::isNotBlank) ?: DEFAULT_TAG
    }
}
