/*
 * Declares a version badge that starts as an empty status chip in the INFO tone.
 */
package io.brilavio.ui.table

import io.brilavio.ui.components.MetadataChip
import io.brilavio.ui.components.MetadataChipTone

/** Table-compatible version badge. Its reusable visual metadata primitive lives in MetadataChip. */
internal class VersionBadge : MetadataChip() {
    init {
        showStatus("", tone = MetadataChipTone.INFO)
    }
}
