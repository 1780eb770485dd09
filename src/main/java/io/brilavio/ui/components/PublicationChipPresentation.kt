/*
 * Groups the text and tooltip keys, icon and tone of one publication chip.
 */
package io.brilavio.ui.components

import javax.swing.Icon

internal data class PublicationChipPresentation(
    val textKey: String,
    val tooltipKey: String,
    val icon: Icon,
    val tone: MetadataChipTone,
)
