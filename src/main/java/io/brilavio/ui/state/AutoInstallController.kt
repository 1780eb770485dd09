/*
 * Runs automatic installs for the current project as an event-driven state machine. Every public
 * method only queues an event on an unbounded channel. One coroutine reads those events in order
 * and is the only owner of the mutable state: project, enabled flag, revision, attempts, batch
 * depth and pending flag. Relevant changes start a debounced job that calls prepare and then
 * install under a mutex. The job reports back with events tagged by the revision that launched it,
 * and the loop ignores any tagged event whose revision is no longer current. Batches pause
 * scheduling, and any wanted run is replayed when the outermost batch ends.
 */
package io.brilavio.ui.state

import io.brilavio.model.CurrentProjectInfo
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AutoInstallController(
    parentScope: CoroutineScope,
    private val inputs: AutoInstallInputs = AutoInstallInputs(),
    private val install: (CurrentProjectInfo, (String) -> Unit) -> Result,
    private val listener: Listener,
    private val prepare: (CurrentProjectInfo) -> AutoInstallPreparation = { AutoInstallPreparation.Ready },
    private val configurePreparation: (CurrentProjectInfo?) -> Unit = {},
    private val needsBranchEvent: (projectRoot: Path, branchIdentity: String) -> Boolean = { _, _ -> true },
    private val changedAfterBatch: (CurrentProjectInfo) -> Boolean = { false },
    private val debounceMillis: Long = 700L,
) {
    enum class Phase { IDLE, WAITING, RUNNING }

    data class Result(val command: String, val exitCode: Int, val output: String)

    interface Listener {
        fun phaseChanged(phase: Phase)
        fun started(project: CurrentProjectInfo, attempt: Int)
        fun output(chunk: String)
        fun completed(result: Result, attempts: Int)
        fun stopped()
        fun deferred(messageKey: String?) = Unit
    }

    private sealed interface Event {
        data class Barrier(val ready: CompletableDeferred<Unit>) : Event
        data class Configure(val project: CurrentProjectInfo?) : Event
        data class Enable(val value: Boolean) : Event
        data class Changed(val paths: Set<Path>) : Event
        data class ManifestEdited(val path: Path) : Event
        data class Suppress(val roots: Set<Path>) : Event
        data class Branch(val root: Path, val identity: String) : Event
        data class Batch(val started: Boolean) : Event
        data class Skipped(val revision: Long, val preparation: AutoInstallPreparation) : Event
        data class Cancelled(val revision: Long) : Event
        data class Started(val revision: Long, val project: CurrentProjectInfo) : Event
        data class Output(val revision: Long, val chunk: String) : Event
        data class Finished(val revision: Long, val result: Result) : Event
    }

    // A SupervisorJob under the parent's job, so a failing install job never cancels the event
    // loop, while cancelling the parent or calling dispose still stops everything.
    private val owner = SupervisorJob(parentScope.coroutineContext[Job])
    private val scope = CoroutineScope(parentScope.coroutineContext + owner)
    private val events = Channel<Event>(Channel.UNLIMITED)
    private val installLock = Mutex()
    // Counts Output events queued but not yet consumed. The install callback increments it and the
    // loop decrements it, which caps the backlog at 32 chunks.
    private val pendingOutput = AtomicInteger()
    // These two fields are volatile because the loop writes them while caller threads read them in
    // batchStarted and cancelForExternalInstall.
    @Volatile private var activeTask: Job? = null
    @Volatile private var observedRoot: Path? = null

    init {
        scope.launch(Dispatchers.IO) {
            var current: CurrentProjectInfo? = null
            var enabled = false
            var suppressedRoots = emptySet<Path>()
            var revision = 0L
            var attempts = 0
            var batchDepth = 0
            var pending = false
            var job: Job? = null
            // A root counts as suppressed when either path contains the other. For example, root
            // /a/b is suppressed by /a and also by /a/b/c.
            fun suppressed(): Boolean {
                val root = current?.root?.toAbsolutePath()?.normalize() ?: return false
                return suppressedRoots.any { root.startsWith(it) || it.startsWith(root) }
            }
            // Incrementing revision makes every event still coming from the old job stale. The
            // listener hears stopped only if an install had actually started.
            fun stop() {
                revision++
                job?.cancel()
                job = null
                activeTask = null
                if (attempts > 0) {
                    listener.stopped()
                }
                attempts = 0
                listener.phaseChanged(Phase.IDLE)
                listener.deferred(null)
            }
            // Each call cancels the previous job and restarts the delay, so a burst of changes
            // inside debounceMillis collapses into one install.
            fun schedule(project: CurrentProjectInfo) {
                revision++
                val request = revision
                job?.cancel()
                listener.phaseChanged(Phase.WAITING)
                job = scope.launch(Dispatchers.IO) {
                    try {
                        delay(debounceMillis)
                        // The mutex serialises installs, so a newer job waits until a cancelled
                        // job still inside install has returned.
                        installLock.withLock {
                            // The job may have been cancelled while it waited for the lock, so
                            // this check keeps it from calling prepare.
                            ensureActive()
                            // A failing prepare ends the run like a failing install, with exit
                            // code -1 and the exception message as output.
                            val preparation = try {
                                runInterruptible { prepare(project) }
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                events.send(Event.Finished(request, Result("install", -1, error.message ?: "")))
                                return@withLock
                            }
                            if (preparation != AutoInstallPreparation.Ready) {
                                events.send(Event.Skipped(request, preparation))
                                return@withLock
                            }
                            events.send(Event.Started(request, project))
                            val result = try {
                                runInterruptible {
                                    install(project) { chunk ->
                                        // Drops output chunks while too many are still queued.
                                        if (pendingOutput.incrementAndGet() <= 32) {
                                            // On an unlimited channel, trySend fails only once the
                                            // channel is closed; the counter is then rolled back.
                                            // Each chunk keeps at most its last 32 KiB.
                                            if (events.trySend(Event.Output(request, chunk.takeLast(32 * 1024))).isFailure) {
                                                pendingOutput.decrementAndGet()
                                            }
                                        } else {
                                            pendingOutput.decrementAndGet()
                                        }
                                    }
                                }
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                // Any non-cancellation failure becomes a result with exit code -1
                                // and the exception message as output.
                                Result("install", -1, error.message ?: "")
                            }
                            events.send(Event.Finished(request, result))
                        }
                    } catch (error: CancellationException) {
                        // The loop stops only if this revision is still current. That means the
                        // job was cancelled from outside, through batchStarted or
                        // cancelForExternalInstall, rather than replaced by a new schedule or
                        // stop.
                        events.trySend(Event.Cancelled(request))
                        throw error
                    }
                }
                activeTask = job
            }
            for (event in events) when (event) {
                is Event.Barrier -> event.ready.complete(Unit)
                is Event.Configure -> {
                    val project = event.project
                    // Only a change of root resets work and reconfigures inputs. With the same
                    // root, the loop just replaces the stored project.
                    if (project?.root != current?.root) {
                        stop()
                        inputs.configure(event.project)
                        runInterruptible { configurePreparation(event.project) }
                    }
                    current = event.project
                    observedRoot = event.project?.root?.toAbsolutePath()?.normalize()
                }
                is Event.Enable -> if (enabled != event.value) {
                    enabled = event.value
                    stop()
                    inputs.configure(current)
                    runInterruptible { configurePreparation(current) }
                }
                is Event.Changed -> if (inputs.changed(event.paths) && enabled && !suppressed()) {
                    if (batchDepth > 0) pending = true else current?.let(::schedule)
                }
                is Event.ManifestEdited -> {
                    // The edited path is always reported to inputs, but a run is scheduled
                    // whatever that call returns.
                    inputs.changed(setOf(event.path))
                    if (enabled && !suppressed()) {
                        if (batchDepth > 0) pending = true else current?.let(::schedule)
                    }
                }
                is Event.Branch -> if (batchDepth == 0 && enabled && !suppressed() && needsBranchEvent(event.root, event.identity)) {
                    current?.let(::schedule)
                }
                is Event.Batch -> if (event.started) if (batchDepth++ == 0) {
                    pending = job != null
                    stop()
                } else Unit
                else if (batchDepth > 0 && --batchDepth == 0) {
                    // changedAfterBatch is consulted only while enabled. A run happens if it
                    // reports a change or if something was pending.
                    val changed = enabled && current?.let { runInterruptible { changedAfterBatch(it) } } == true
                    if (enabled && !suppressed() && (pending || changed)) {
                        current?.let(::schedule)
                    }
                    pending = false
                }
                is Event.Skipped -> if (event.revision == revision) {
                    if (attempts > 0) listener.stopped()
                    attempts = 0
                    job = null
                    activeTask = null
                    current?.let(inputs::configure)
                    if (event.preparation == AutoInstallPreparation.Skip) {
                        current?.let { runInterruptible { configurePreparation(it) } }
                    }
                    listener.phaseChanged(Phase.IDLE)
                    listener.deferred((event.preparation as? AutoInstallPreparation.Deferred)?.messageKey)
                }
                is Event.Cancelled -> if (event.revision == revision) stop()
                is Event.Suppress -> {
                    val wasSuppressed = suppressed()
                    suppressedRoots = event.roots
                    if (suppressed() && !wasSuppressed) stop()
                    if (!suppressed() && wasSuppressed) inputs.configure(current)
                }
                is Event.Started -> if (event.revision == revision) {
                    listener.deferred(null)
                    listener.phaseChanged(Phase.RUNNING)
                    listener.started(event.project, ++attempts)
                }
                is Event.Output -> {
                    pendingOutput.decrementAndGet()
                    if (event.revision == revision) listener.output(event.chunk)
                }
                is Event.Finished -> if (event.revision == revision) {
                    listener.completed(event.result, attempts)
                    attempts = 0
                    job = null
                    activeTask = null
                    listener.phaseChanged(Phase.IDLE)
                }
            }
        }
    }

    // The channel is first-in first-out with one consumer, so this returns only after every event
    // sent before it has been handled. The deferred is a child of owner, so dispose cancels the
    // wait.
    suspend fun awaitPendingEvents() {
        val ready = CompletableDeferred<Unit>(owner)
        events.send(Event.Barrier(ready))
        ready.await()
    }

    // Like the other senders, this uses trySend and ignores the result. On this unlimited channel
    // the send fails only after dispose has closed it.
    fun configure(project: CurrentProjectInfo?) {
        events.trySend(Event.Configure(project))
    }

    fun setEnabled(value: Boolean) {
        events.trySend(Event.Enable(value))
    }

    fun filesChanged(paths: Set<Path>) {
        if (paths.isNotEmpty()) events.trySend(Event.Changed(paths))
    }

    fun manifestEdited(path: Path) {
        events.trySend(Event.ManifestEdited(path))
    }

    fun setSuppressedRoots(roots: Set<Path>) {
        events.trySend(Event.Suppress(roots))
    }

    fun branchChanged(root: Path, identity: String) {
        events.trySend(Event.Branch(root, identity))
    }

    // The active task is cancelled at once on the caller's thread and returned so the caller can
    // join it. The queued Batch event then stops the job inside the loop, which makes the job's
    // own Cancelled event stale.
    fun batchStarted(): Job? {
        val task = activeTask
        events.trySend(Event.Batch(true))
        task?.cancel()
        return task
    }

    fun batchFinished() {
        events.trySend(Event.Batch(false))
    }

    // This uses the same either-contains-the-other rule as suppression. It returns null when no
    // project is observed, the roots do not overlap, or no task is active; otherwise it returns
    // the cancelled job so the caller can join it.
    fun cancelForExternalInstall(root: Path): Job? {
        val observed = observedRoot ?: return null
        val target = root.toAbsolutePath().normalize()
        if (!observed.startsWith(target) && !target.startsWith(observed)) return null
        return activeTask?.also(Job::cancel)
    }

    // Cancelling the scope ends the loop and every job. Closing the channel makes later trySend
    // calls fail without effect.
    fun dispose() {
        scope.cancel()
        events.close()
    }
}
