/*
 * Action that opens the dependency tool window on its USED_BY tab.
 */
package io.brilavio.ui.actions

import io.brilavio.ui.DependencyToolWindowTab

internal class OpenRadarUsedByAction : OpenRadarTabAction(DependencyToolWindowTab.USED_BY)
