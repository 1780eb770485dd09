/*
 * Shows a scrolling journal of action entries and streams their output in batches rather than one
 * update per chunk. Producers may call appendJournalPayload from any thread: chunks are buffered
 * per entry under journalPayloadLock, and only the first chunk of a batch schedules a one-shot
 * Swing timer through dispatch. When the timer fires, flushJournalPayloads drains every buffer
 * into its entry at once. Scroll listeners keep journalFollowOutput current, so new output scrolls
 * the view to the bottom only while the user is already there. After dispose, queued work and late
 * appends are ignored.
 */
package io.brilavio.ui.journal

import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import io.brilavio.BrilaVioBundle
import io.brilavio.services.DependencyProjectActions
import io.brilavio.ui.state.UiTaskLifetime
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Timer

internal class ActionJournal(
    private val dispatch: (() -> Unit) -> Unit,
    private val showJournal: () -> Unit,
) {
    /**
     * Every deferred block checks this before touching Swing, so work queued before dispose does
     * nothing afterwards.
     */
    private val lifetime = UiTaskLifetime()
    /**
     * Holds the pending one-shot timer so that a flush or dispose can stop it before it fires.
     */
    private var flushTimer: Timer? = null

    private val journalPanel = JournalEntriesPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = JBUI.Borders.empty(8)
        background = UIUtil.getPanelBackground()
    }

    val component: JBScrollPane = JBScrollPane(journalPanel).apply {
        // A negative rotation means the user scrolled up, which stops auto-follow. For a downward
        // scroll, the check waits for invokeLater so it reads the scroll bar after the scroll has
        // moved it.
        addMouseWheelListener { event ->
            if (event.wheelRotation < 0) {
                journalFollowOutput = false
            } else {
                ApplicationManager.getApplication().invokeLater {
                    if (!lifetime.isDisposed) {
                        journalFollowOutput = isJournalScrolledToBottom()
                    }
                }
            }
        }
        // Dragging the scroll bar pauses following; on release it resumes only if the thumb was
        // left at the bottom.
        verticalScrollBar.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(event: MouseEvent) {
                journalFollowOutput = false
            }

            override fun mouseReleased(event: MouseEvent) {
                ApplicationManager.getApplication().invokeLater {
                    if (!lifetime.isDisposed) {
                        journalFollowOutput = isJournalScrolledToBottom()
                    }
                }
            }
        })
    }

    private val journalPayloadLock = Any()
    /**
     * Insertion order is kept, so entries receive their batched text in the order they first
     * produced output.
     */
    private val pendingJournalPayloads = linkedMapOf<JournalEntryPanel, JournalOutputBuffer>()
    /**
     * This is true from the first buffered chunk until a flush takes the buffers, and it is always
     * read and written under journalPayloadLock.
     */
    private var journalFlushScheduled = false
    private var journalFollowOutput = true

    fun startJournalEntry(metadata: String): JournalEntryPanel =
        lifetime.await(dispatch) {
            JournalEntryPanel(metadata, running = true).also { entry ->
                addJournalEntry(entry)
            }
        }

    fun restartJournalEntry(entry: JournalEntryPanel, metadata: String) {
        lifetime.await(dispatch) {
            synchronized(journalPayloadLock) {
                // Drops chunks buffered before the restart, so old output is not appended to the
                // restarted entry.
                pendingJournalPayloads.remove(entry)
            }
            entry.restart(metadata)
        }
    }

    /**
     * Checks disposal both before queuing and when the action runs, because dispose can happen in
     * between.
     */
    private fun post(action: () -> Unit) {
        if (lifetime.isDisposed) {
            return
        }
        dispatch {
            if (!lifetime.isDisposed) {
                action()
            }
        }
    }

    fun appendJournalPayload(entry: JournalEntryPanel?, chunk: String) {
        if (entry == null || chunk.isEmpty()) {
            return
        }
        val shouldScheduleFlush = synchronized(journalPayloadLock) {
            // Because synchronized is inline, this return leaves appendJournalPayload itself, so
            // nothing is buffered or scheduled after dispose.
            if (lifetime.isDisposed) return
            // Example: chunks "a" and "b" arriving within the interval go into the same buffer;
            // only "a" sets the flag and starts a timer, and one flush delivers both.
            pendingJournalPayloads.getOrPut(entry) { JournalOutputBuffer() }.append(chunk)
            if (journalFlushScheduled) {
                false
            } else {
                journalFlushScheduled = true
                true
            }
        }
        if (shouldScheduleFlush) {
            post {
                val timer = Timer(JOURNAL_FLUSH_INTERVAL_MILLIS) { flushJournalPayloads() }
                timer.isRepeats = false
                timer.start()
                flushTimer = timer
            }
        }
    }

    private fun flushJournalPayloads() {
        // Stopping the timer matters when completeJournalEntry flushes first, so the pending timer
        // does not fire a second, empty flush.
        flushTimer?.stop()
        flushTimer = null
        if (lifetime.isDisposed) return
        val updates = synchronized(journalPayloadLock) {
            // The flag is cleared in the same locked step that takes the buffers, so a chunk
            // arriving right after starts a new batch instead of being lost.
            journalFlushScheduled = false
            pendingJournalPayloads.map { (entry, payload) ->
                val text = if (payload.truncated) {
                    // A truncated buffer gets the bundle notice on its own line before the text
                    // that was kept.
                    BrilaVioBundle.message("journal.output.truncated") + "\n" + payload.text
                } else {
                    payload.text
                }
                entry to text
            }.also { pendingJournalPayloads.clear() }
        }
        if (updates.isEmpty()) {
            return
        }
        // Panels are updated outside the lock, so appenders on other threads never wait on Swing
        // layout.
        updates.forEach { (entry, payload) -> entry.appendPayload(payload) }
        journalPanel.revalidate()
        journalPanel.repaint()
        if (!lifetime.isDisposed && journalFollowOutput) {
            ApplicationManager.getApplication().invokeLater {
                if (!lifetime.isDisposed && journalFollowOutput) {
                    component.verticalScrollBar.value = component.verticalScrollBar.maximum
                }
            }
        }
    }

    private fun isJournalScrolledToBottom(): Boolean {
        val scrollBar = component.verticalScrollBar
        // Example: with value 900, visibleAmount 100, maximum 1020 and a tolerance of 32 at scale
        // 1, the check is 1000 >= 988, so the view counts as at the bottom.
        return scrollBar.value + scrollBar.visibleAmount >= scrollBar.maximum - JBUI.scale(JOURNAL_SCROLL_TOLERANCE)
    }

    fun completeActionLog(entry: JournalEntryPanel?, log: DependencyProjectActions.ActionExecutionLog) {
        completeJournalEntry(
            entry,
            "[${LocalTime.now().format(LOG_TIME_FORMATTER)}] ${log.actionName} · ${log.projectName} · ${log.command} · exit ${log.exitCode}",
            log.output,
        )
    }

    fun completeJournalEntry(entry: JournalEntryPanel?, metadata: String, output: String, replaceOutput: Boolean = false) {
        if (entry == null) return
        post {
            // Buffered chunks are flushed before completion, so no late output lands in an entry
            // after it is finished.
            flushJournalPayloads()
            if (replaceOutput) {
                entry.restart(metadata)
            }
            entry.complete(metadata, output)
        }
    }

    fun appendConsole(text: String) {
        post {
            // Example: "  ---- Build done\n" becomes "Build done". A text that is blank, or only a
            // marker, adds no entry.
            val body = text.trim().removePrefix("----").trimStart()
            if (body.isEmpty()) return@post
            addJournalEntry(JournalEntryPanel(body))
            ApplicationManager.getApplication().invokeLater {
                if (!lifetime.isDisposed && journalFollowOutput) {
                    component.verticalScrollBar.value = component.verticalScrollBar.maximum
                }
            }
        }
    }

    private fun addJournalEntry(entry: JournalEntryPanel) {
        if (journalPanel.componentCount > 0) {
            // A strut goes only between entries, never above the first one.
            journalPanel.add(Box.createVerticalStrut(JBUI.scale(8)))
        }
        journalPanel.add(entry)
        journalPanel.revalidate()
        journalPanel.repaint()
    }

    fun focusJournalEntry(entry: JournalEntryPanel) {
        post {
            showJournal()
            entry.isFocusable = true
            entry.requestFocusInWindow()
            ApplicationManager.getApplication().invokeLater {
                if (!lifetime.isDisposed) {
                    // Runs in a later event, after showJournal and the focus request, using the
                    // entry's bounds at that time.
                    journalPanel.scrollRectToVisible(entry.bounds)
                }
            }
        }
    }

    fun dispose() {
        // Marking the lifetime disposed first makes post and appendJournalPayload refuse new work
        // before the timer and buffers are cleared.
        lifetime.dispose()
        flushTimer?.stop()
        flushTimer = null
        synchronized(journalPayloadLock) {
            pendingJournalPayloads.clear()
            journalFlushScheduled = false
        }
    }

    private companion object {
        /**
         * This is the batching window: chunks that arrive within it are delivered together in one
         * flush.
         */
        const val JOURNAL_FLUSH_INTERVAL_MILLIS = 150
        const val JOURNAL_SCROLL_TOLERANCE = 32
        val LOG_TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    }
}
