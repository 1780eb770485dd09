/*
 * Turns AutoInstallController listener events into one journal entry per install run and passes
 * every event to the caller's callbacks. started creates the entry, or restarts the same entry
 * when another attempt begins. output streams chunks into it, and completed or stopped finishes
 * the entry and forgets it, so the next run opens a fresh one.
 */
package io.brilavio.ui.journal

import io.brilavio.BrilaVioBundle
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.ui.state.AutoInstallController

internal class AutoInstallJournal(
    private val journal: ActionJournal,
    private val onPhaseChanged: (AutoInstallController.Phase) -> Unit,
    private val onStarted: (CurrentProjectInfo) -> Unit = {},
    private val onCompleted: (AutoInstallController.Result) -> Unit = {},
    private val onStopped: () -> Unit = {},
    private val onDeferred: (String?) -> Unit = {},
) : AutoInstallController.Listener {
    // This is null between runs. While it is null, output and completion calls are ignored by the
    // journal.
    private var entry: JournalEntryPanel? = null

    override fun phaseChanged(phase: AutoInstallController.Phase) {
        onPhaseChanged(phase)
    }

    override fun deferred(messageKey: String?) {
        onDeferred(messageKey)
    }

    override fun started(project: CurrentProjectInfo, attempt: Int) {
        val metadata = BrilaVioBundle.message("auto.install.journal.running", project.name, attempt)
        val previous = entry
        // A later attempt reuses the existing entry, so retries share one journal line instead of
        // adding new ones.
        if (previous == null) {
            entry = journal.startJournalEntry(metadata)
        } else {
            journal.restartJournalEntry(previous, metadata)
        }
        onStarted(project)
    }

    override fun output(chunk: String) {
        journal.appendJournalPayload(entry, chunk)
    }

    override fun completed(result: AutoInstallController.Result, attempts: Int) {
        journal.completeJournalEntry(
            entry,
            BrilaVioBundle.message(
                "auto.install.journal.completed",
                result.command,
                result.exitCode,
                attempts,
            ),
            result.output,
            replaceOutput = true,
        )
        entry = null
        onCompleted(result)
    }

    override fun stopped() {
        journal.completeJournalEntry(
            entry,
            BrilaVioBundle.message("auto.install.journal.stopped"),
            "",
        )
        entry = null
        onStopped()
    }
}
