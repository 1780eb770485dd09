/*
 * Chooses the version a direct dependency with a ready registry should move to, or null when none
 * applies. LATEST takes the registry's latest version if it is listed as available. The other
 * modes take a baseline from the declared reference or the single resolved version, drop
 * prereleases and lower versions, and keep the highest. With baseline 1.4.0 and versions 1.5.0,
 * 2.0.0 and 1.6.0-beta, MINOR picks 1.5.0 and MAJOR 2.0.0.
 */
package io.brilavio.services.actions

import io.brilavio.model.ConsumerDependencyInfo
import io.brilavio.model.RegistryLoadState
import java.math.BigInteger

internal object ConsumerUpdatePolicy {
    fun target(info: ConsumerDependencyInfo, mode: ConsumerUpdateMode): String? {
        if (!info.direct || info.registryName == null || info.registryState != RegistryLoadState.READY) return null
        if (mode == ConsumerUpdateMode.LATEST) {
            return info.latestVersion?.takeIf { it in info.availableVersions }
        }
        val declared = if (info.reference.startsWith("npm:")) info.reference.substringAfterLast('@') else info.reference
        val baseline = PublicationVersionTemplate.referenceVersion(declared)
            ?: info.resolvedVersions.singleOrNull()?.takeIf(PublicationVersionTemplate::isValid)
        val baselineCore = baseline?.core()
        if (mode == ConsumerUpdateMode.MINOR && baselineCore == null) return null
        return info.availableVersions.asSequence()
            .filter(PublicationVersionTemplate::isValid)
            .filterNot { it.substringBefore('+').contains('-') }
            .filter { version ->
                val parts = version.core()
                (mode != ConsumerUpdateMode.MINOR || parts[0] == baselineCore!![0]) &&
                    (baselineCore == null || parts.compare(baselineCore) >= 0)
            }
            .maxWithOrNull { left, right -> left.core().compare(right.core()) }
    }

    private fun String.core(): List<BigInteger> =
        substringBefore('-').substringBefore('+').split('.').map(::BigInteger)

    private fun List<BigInteger>.compare(other: List<BigInteger>) =
        (0 until 3).firstNotNullOfOrNull { index -> this[index].compareTo(other[index]).takeIf { it != 0 } } ?: 0
}
