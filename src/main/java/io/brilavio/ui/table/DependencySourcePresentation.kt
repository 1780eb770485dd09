/*
 * Holds one match type's badge marker, colour and tooltip text.
 */
package io.brilavio.ui.table

import java.awt.Color

internal data class DependencySourcePresentation(
    val marker: String,
    val color: Color,
    val description: String,
)
