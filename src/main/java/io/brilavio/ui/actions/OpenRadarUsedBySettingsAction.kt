/*
 * Action that opens settings at the DependenciesSettingsConfigurable page.
 */
package io.brilavio.ui.actions

import io.brilavio.ui.DependenciesSettingsConfigurable

internal class OpenRadarUsedBySettingsAction :
    OpenRadarSettingsPageAction(DependenciesSettingsConfigurable::class.java)
