/*
 * Rewrites a dependency value to a target version while keeping its operator, returning null for
 * aliases, local paths, git or URL sources and anything other than one plain version. Workspace
 * shorthands *, ^ and ~ are returned as they are.
 */
package io.brilavio.services.actions

internal object DependencyVersionUpdater {
    fun update(currentValue: String, targetVersion: String): String? {
        val value = currentValue.trim()
        if (value.startsWith("workspace:")) {
            return when (val range = value.removePrefix("workspace:")) {
                "*", "^", "~" -> value
                else -> updateSemverRange(range, targetVersion)?.let { "workspace:$it" }
            }
        }
        if (unsupportedPrefixes.any(value::startsWith)) return null
        return updateSemverRange(value, targetVersion)
    }

    private val semverRange = Regex(
        """^(\s*(?:\^|~|>=|<=|>|<|=)?\s*)v?\d+\.\d+\.\d+(?:-[0-9A-Za-z.-]+)?(?:\+[0-9A-Za-z.-]+)?\s*$"""
    )
    private val unsupportedPrefixes = listOf("npm:", "file:", "link:", "git:", "git+", "http:", "https:")

    private fun updateSemverRange(currentValue: String, targetVersion: String): String? {
        val target = targetVersion.trim().removePrefix("v")
        if (!PublicationVersionTemplate.isValid(target)) return null
        val match = semverRange.matchEntire(currentValue) ?: return null
        // Group 1 keeps leading space and operator, so "^v1.2.3" with target "v2.0.0" gives
        // "^2.0.0".
        return match.groupValues[1] + target
    }
}
