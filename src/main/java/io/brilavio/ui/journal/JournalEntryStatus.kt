/*
 * Pairs each journal entry outcome with a platform icon and a localized tooltip text.
 */
package io.brilavio.ui.journal

import com.intellij.icons.AllIcons
import io.brilavio.BrilaVioBundle
import javax.swing.Icon

/**
 * Tooltip strings are read from the bundle once, when the enum is first initialized.
 */
internal enum class JournalEntryStatus(val icon: Icon, val tooltip: String) {
    SUCCESS(
        AllIcons.General.InspectionsOK,
        BrilaVioBundle.message("journal.status.success")
    ),
    FAILURE(
        AllIcons.General.Error,
        BrilaVioBundle.message("journal.status.failure")
    ),
    INFO(
        AllIcons.General.Information,
        BrilaVioBundle.message("journal.status.info")
    )
}
