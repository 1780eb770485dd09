/*
 * Action that opens settings at the ConsumerSettingsConfigurable page.
 */
package io.brilavio.ui.actions

import io.brilavio.ui.ConsumerSettingsConfigurable

internal class OpenRadarDependenciesSettingsAction :
    OpenRadarSettingsPageAction(ConsumerSettingsConfigurable::class.java)
