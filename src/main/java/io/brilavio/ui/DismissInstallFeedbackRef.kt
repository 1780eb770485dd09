/*
 * No-argument callback that dismisses the given install feedback state.
 */
package io.brilavio.ui

import io.brilavio.ui.state.InstallFeedbackState

internal class DismissInstallFeedbackRef(
    private val state: InstallFeedbackState,
) : () -> Unit {
    override fun invoke() = state.dismiss()
}
