/*
 * No-argument callback that forwards to the panel's showJournal.
 */
package io.brilavio.ui

internal class ShowJournalFromBannerRef(
    private val panel: DependencyToolWindowPanel,
) : () -> Unit {
    override fun invoke() = panel.showJournal()
}
