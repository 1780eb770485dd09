/*
 * Holds a tooltip's title and HTML description; hasDetails defaults to true.
 */
package io.brilavio.ui.table

data class DependencyInfoTooltipPresentation(
    val title: String,
    val description: String,
    val hasDetails: Boolean = true,
)
