/*
 * Action that opens the dependency tool window on its DEPENDENCIES tab.
 */
package io.brilavio.ui.actions

import io.brilavio.ui.DependencyToolWindowTab

internal class OpenRadarDependenciesAction : OpenRadarTabAction(DependencyToolWindowTab.DEPENDENCIES)
