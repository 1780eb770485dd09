/*
 * Decides whether to show an install hint for one project root, using counters. changed() raises
 * revision, and started() hands out a Ticket holding the revision, run and context of that moment.
 * completed() counts a success only for tickets of the current root and context. configure() bumps
 * context and resets the counters, so tickets from an earlier root are ignored. Every change calls
 * onChanged.
 */
package io.brilavio.ui.state

import java.nio.file.Path
import kotlin.math.max

internal class InstallFeedbackState(
    private val onChanged: () -> Unit = {}
) {
    data class Ticket(
        val root: Path,
        val revision: Long,
        val run: Long,
        val context: Long
    )

    private var root: Path? = null
    private var revision = 0L
    private var installedRevision = 0L
    private var dismissedRevision = -1L
    private var run = 0L
    private var context = 0L
    private var active: Ticket? = null
    private var automatic = false

    // For example, with revision 3 and installedRevision 2, the hint shows only when
    // dismissedRevision is not 3, no install is active, and automatic is off.
    val showInstallHint: Boolean
        get() = !automatic && revision > installedRevision &&
            active == null && dismissedRevision != revision

    fun configure(path: Path?) {
        val normalized = path?.toAbsolutePath()?.normalize()
        if (normalized == root) return
        root = normalized
        context++
        revision = 0L
        installedRevision = 0L
        dismissedRevision = -1L
        active = null
        onChanged()
    }

    fun changed() {
        revision++
        onChanged()
    }

    fun setAutomatic(enabled: Boolean) {
        automatic = enabled
        onChanged()
    }

    fun dismiss() {
        dismissedRevision = revision
        onChanged()
    }

    fun started(path: Path): Ticket = Ticket(path.toAbsolutePath().normalize(), revision, ++run, context)
        .also {
            // A ticket for another root is still returned but never becomes active.
            if (it.root == root) active = it
            onChanged()
        }

    fun completed(ticket: Ticket?, success: Boolean) {
        if (ticket == null || ticket.root != root || ticket.context != context) return
        if (active == ticket) active = null
        // max stops an older ticket that finishes late from lowering installedRevision.
        if (success) installedRevision = max(installedRevision, ticket.revision)
        onChanged()
    }
}
