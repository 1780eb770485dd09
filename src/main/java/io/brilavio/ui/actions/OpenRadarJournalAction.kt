/*
 * Action that opens the dependency tool window on its JOURNAL tab.
 */
package io.brilavio.ui.actions

import io.brilavio.ui.DependencyToolWindowTab

internal class OpenRadarJournalAction : OpenRadarTabAction(DependencyToolWindowTab.JOURNAL)
