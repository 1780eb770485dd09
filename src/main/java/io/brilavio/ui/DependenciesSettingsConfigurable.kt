package io.brilavio.ui

/**
 * Settings page that includes the dependency controls.
 */
class DependenciesSettingsConfigurable : BrilaVioSettingsConfigurable(dependenciesPage = true)
