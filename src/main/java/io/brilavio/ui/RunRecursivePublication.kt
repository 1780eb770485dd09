/*
 * Runs a recursive publication session and mirrors its progress into the journal and the
 * publication view. Each package gets one journal entry, keyed by its path and created on the
 * package's first progress callback. That entry collects messages and streamed output chunks, and
 * it is completed with exit 0 on the PUBLISHED phase. After an unfinished run, the last reporting
 * package's entry, unless already published, is closed with exit -1, or a preflight failure goes
 * to the console if no package ever reported. Cleanup in finally always runs.
 */
package io.brilavio.ui

import io.brilavio.services.NpmPublicationStatusService
import io.brilavio.services.actions.RecursivePublicationPlanner
import io.brilavio.services.actions.RecursivePublicationSession
import io.brilavio.ui.journal.JournalEntryPanel

import java.nio.file.Path

internal suspend fun DependencyToolWindowPanel.runRecursivePublication(
    session: RecursivePublicationSession,
    quietCycle: AutoCloseable,
    changeScopePaths: Set<Path>,
) {
    try {
        // Maps each package path to its journal entry so that progress messages and output chunks
        // for a package land in the same entry.
        val streams = LinkedHashMap<Path, JournalEntryPanel>()
        // Tracks the last package that reported progress; after a stopped or failed run, it names
        // the entry to close with exit -1.
        var currentPackage: RecursivePublicationPlanner.Package? = null
        // Set when that package reached PUBLISHED, whose entry is already completed with exit 0.
        var currentPublished = false
        val result =
            session.run(
                project,
                { item, phase, message ->
                    currentPackage = item
                    currentPublished = phase == RecursivePublicationSession.Phase.PUBLISHED
                    val entry =
                        streams.getOrPut(item.path) {
                            journal.startJournalEntry(
                                "Recursive publication · ${item.name}@${session.futureVersions[item.path]}",
                            )
                        }
                    journal.appendJournalPayload(entry, "$message\n")
                    if (phase == RecursivePublicationSession.Phase.PUBLISHED) {
                        journal.completeJournalEntry(
                            entry,
                            "Recursive publication · ${item.name}@${session.futureVersions[item.path]} · exit 0",
                            message,
                        )
                    }
                    ui { recursivePublicationJournal.showSession(session, true, message) }
                },
                { item, chunk ->
                    journal.appendJournalPayload(streams[item.path], chunk)
                },
            )
        if (!result.completed) {
            currentPackage?.takeUnless { currentPublished }?.let { item ->
                journal.completeJournalEntry(
                    streams[item.path],
                    "Recursive publication · ${item.name}@${session.futureVersions[item.path]} · exit -1",
                    result.error ?: "Publication stopped",
                )
            }
            // A null currentPackage means no package ever reported, so there is no entry to close
            // and the failure is written to the console as preflight.
            if (currentPackage == null) {
                journal.appendConsole(
                    "Recursive publication · preflight · exit -1\nOutput:\n${result.error ?: "Publication stopped"}",
                )
            }
        }
        ui {
            val message =
                when {
                    result.completed -> "All selected packages published"
                    result.stopped -> "Stopped; completed steps are preserved. The current publish will be checked in registry on continue."
                    else -> result.error ?: "Publication failed"
                }
            recursivePublicationJournal.showSession(session, false, message)
            // An error shows the error banner, and a completed run shows the info banner and the
            // PUBLISHED status. A stop without an error changes neither.
            if (result.error != null) {
                statusBanner.showError(
                    "Recursive publication failed",
                    result.error,
                )
                statusBanner.isVisible = true
            } else if (result.completed) {
                statusBanner.showInfo(message)
                statusBanner.isVisible = true
                projectStatus.showPublicationStatus(
                    NpmPublicationStatusService.Status.PUBLISHED,
                )
            }
        }
    } finally {
        // Runs even when session.run throws, so the quiet cycle is always closed before the UI
        // cleanup is posted.
        quietCycle.close()
        // Clears the publishing path and job, finishes the action scope for the changed paths,
        // recomputes busy state, then refreshes the panel.
        ui {
            publishingProjectPath = null
            screenState.actions.finish(changeScopePaths, false)
            recursivePublicationJob = null
            updateActionBusyState()
            refresh()
        }
    }
}
