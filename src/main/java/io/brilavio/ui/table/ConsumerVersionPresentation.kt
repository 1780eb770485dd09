/*
 * Rates a consumer dependency's versions against the latest registry version and maps each rating
 * to a light/dark theme color. status rates one version, and display sums up all resolved
 * versions, falling back to the declared reference. Both return UNKNOWN unless the registry state
 * is READY and a latest version is known.
 */
package io.brilavio.ui.table

import com.intellij.ui.JBColor
import com.intellij.util.ui.UIUtil

import io.brilavio.model.ConsumerDependencyInfo
import io.brilavio.model.RegistryLoadState
import io.brilavio.services.DependencyVersionMatcher
import io.brilavio.services.RegistryVersionOrder
import io.brilavio.services.actions.PublicationVersionTemplate

import java.awt.Color

object ConsumerVersionPresentation {
    enum class Status { CURRENT, UPDATE, AHEAD, UNKNOWN }

    /**
     * versions defaults to a one-element list holding text, and updateVersion is set only for
     * UPDATE.
     */
    data class Display(
        val text: String,
        val status: Status,
        val versions: List<String> = listOf(text),
        val updateVersion: String? = null,
    )

    fun color(status: Status): Color = when (status) {
        /**
         * JBColor takes the light-theme value first and the dark-theme value second.
         */
        Status.CURRENT -> JBColor(0x1E8E3E, 0x7BD88F)
        Status.UPDATE -> JBColor(0xD48A00, 0xFFC65C)
        Status.AHEAD -> JBColor(0x7B61A8, 0xC6A0F6)
        Status.UNKNOWN -> UIUtil.getContextHelpForeground()
    }

    fun status(version: String, info: ConsumerDependencyInfo): Status {
        val latest = info.latestVersion
        // A version that fails isValid is never compared and yields UNKNOWN.
        if (info.registryState != RegistryLoadState.READY || latest == null || !PublicationVersionTemplate.isValid(version)) {
            return Status.UNKNOWN
        }
        // A null result means the versions can't be ordered. A negative result gives UPDATE, a
        // positive one AHEAD, and zero CURRENT.
        val comparison = DependencyVersionMatcher.compareVersions(version, latest) ?: return Status.UNKNOWN
        return when {
            comparison < 0 -> Status.UPDATE
            comparison > 0 -> Status.AHEAD
            else -> Status.CURRENT
        }
    }

    fun display(info: ConsumerDependencyInfo): Display {
        val resolved = info.resolvedVersions
            .ifEmpty { setOf(info.reference).filterTo(linkedSetOf()) { !info.relationInferred && info.resolutions.isEmpty() && PublicationVersionTemplate.isValid(it) } }
            .sortedWith(RegistryVersionOrder)
        // When nothing is resolved, the raw reference is still shown, but the status stays
        // UNKNOWN.
        val current = resolved.joinToString().ifEmpty { info.reference }
        val versions = resolved.ifEmpty { listOf(info.reference) }
        val latest = info.latestVersion
        if (info.registryState != RegistryLoadState.READY || latest == null || resolved.isEmpty()) {
            return Display(current, Status.UNKNOWN, versions)
        }
        val comparisons = resolved.map { DependencyVersionMatcher.compareVersions(it, latest) }
        return when {
            // One version behind latest is enough, even if others are ahead or can't be ordered.
            // For example, resolved [1.0, 2.0] with latest 2.0 shows "1.0, 2.0 → 2.0" as UPDATE.
            comparisons.any { it != null && it < 0 } ->
                Display("$current → $latest", Status.UPDATE, versions, latest)

            comparisons.all { it == 0 } -> Display(current, Status.CURRENT, versions)
            // Reached when some version is ahead and none is behind. Any null comparison falls
            // through to UNKNOWN.
            comparisons.all { it != null && it >= 0 } -> Display(current, Status.AHEAD, versions)
            else -> Display(current, Status.UNKNOWN, versions)
        }
    }
}
