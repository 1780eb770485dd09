/*
 * Result of preparing an automatic install: proceed, skip, or defer with a message key.
 */
package io.brilavio.ui.state

internal sealed interface AutoInstallPreparation {
    data object Ready : AutoInstallPreparation
    data object Skip : AutoInstallPreparation
    data class Deferred(val messageKey: String) : AutoInstallPreparation
}
