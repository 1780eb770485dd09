/*
 * Action that opens settings at the BrilaVioSettingsConfigurable page.
 */
package io.brilavio.ui.actions

import io.brilavio.ui.BrilaVioSettingsConfigurable

internal class OpenRadarSettingsAction :
    OpenRadarSettingsPageAction(BrilaVioSettingsConfigurable::class.java)
