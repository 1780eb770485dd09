/*
 * Classifies how far a used version trails a target. The overall comparison settles equal or
 * ahead, and only a lagging version is split into numeric parts to size the gap. Unparseable input
 * yields UNKNOWN.
 */
package io.brilavio.services.scanning

import io.brilavio.model.VersionDelta
import io.brilavio.services.DependencyVersionMatcher

object VersionDeltaCalculator {
    fun calculate(usedVersion: String, targetVersion: String): VersionDelta {
        val comparison = DependencyVersionMatcher.compareVersions(usedVersion, targetVersion)
            ?: return VersionDelta.UNKNOWN
        if (comparison == 0) return VersionDelta.UP_TO_DATE
        if (comparison > 0) return VersionDelta.AHEAD

        val used = DependencyVersionMatcher.numericParts(usedVersion) ?: return VersionDelta.UNKNOWN
        val target = DependencyVersionMatcher.numericParts(targetVersion) ?: return VersionDelta.UNKNOWN
        return when {
            // The first part is checked before the second, so a difference in both reports
            // MAJOR_BEHIND.
            used.first != target.first -> VersionDelta.MAJOR_BEHIND
            used.second != target.second -> VersionDelta.MINOR_BEHIND
            else -> VersionDelta.PATCH_BEHIND
        }
    }
}
