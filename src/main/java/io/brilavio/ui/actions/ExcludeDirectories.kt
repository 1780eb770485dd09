/*
 * Confirms and stores directory exclusions in the plugin settings. Paths are made absolute,
 * normalized and deduplicated, shown in a yes/no dialog, and appended to the excluded list only on
 * YES.
 */
package io.brilavio.ui.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import io.brilavio.BrilaVioBundle
import io.brilavio.services.BrilaVioSettingsService
import java.nio.file.Path

fun excludeDirectories(project: Project, paths: List<Path>) {
    // For example, /ws/a/../b and /ws/b both become /ws/b and yield one entry.
    val normalized = paths
        .map { it.toAbsolutePath().normalize().toString() }
        .distinct()
    // An empty list returns before any dialog is shown.
    if (normalized.isEmpty()) return
    val confirmed = Messages.showYesNoDialog(
        project,
        BrilaVioBundle.message(
            "exclude.confirm",
            normalized.joinToString("\n")
        ),
        BrilaVioBundle.message("exclude.title"),
        Messages.getQuestionIcon()
    ) == Messages.YES
    if (!confirmed) return
    val settings = BrilaVioSettingsService.getInstance()
    val snapshot = settings.snapshot()
    // Merging with distinct keeps re-excluded directories from appearing twice; the other settings
    // fields are carried over unchanged by copy.
    settings.updateFrom(snapshot.copy(
        excludedDirectories = (snapshot.excludedDirectories + normalized).distinct()
    ))
}
