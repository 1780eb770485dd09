/*
 * Keeps one project's auto-install controller fed with the events it reacts to: input-file changes
 * from the VFS, batch file-change start and end, git repository changes turned into a branch or
 * revision key, suppressed roots, and IDE npm callbacks. The controller runs installs through
 * DependencyProjectActions and reports progress through AutoInstallJournal. Those callbacks are
 * moved onto the dispatch thread to update AutoInstallStatusService and at most one UI observer.
 * start must run once to seed the controller before any subscription exists. Every bus connection
 * is parented to this service.
 */
package io.brilavio.ui.state

import com.intellij.ide.file.BatchFileChangeListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import git4idea.repo.GitRepository
import git4idea.repo.GitRepositoryChangeListener
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.services.AutoInstallSuppression
import io.brilavio.services.DependencyProjectActions
import io.brilavio.services.BrilaVioSettingsService
import io.brilavio.services.IdeNpmIntegration
import io.brilavio.services.NpmDependencyScannerService
import io.brilavio.ui.DependencyToolWindowTab
import io.brilavio.ui.InstallFailureNotifier
import io.brilavio.ui.journal.ActionJournal
import io.brilavio.ui.journal.AutoInstallJournal
import io.brilavio.ui.openDependencyToolWindow
import java.awt.BorderLayout
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/** Wires git/VFS events to the project's auto-install controller. */
@Service(Service.Level.PROJECT)
internal class AutoInstallProjectService(
    private val project: Project,
    private val scope: CoroutineScope,
) : Disposable {
    /**
     * Lets start run its seeding and subscriptions at most once, even under concurrent calls.
     */
    private val started = AtomicBoolean()
    /**
     * The toggle lambda reads settings on each call, so a changed setting applies without
     * rebuilding the policy.
     */
    private val policy = BranchInstallPolicy(
        enabledOnSwitch = { service<BrilaVioSettingsService>().snapshot().autoInstallOnBranchSwitch },
        unsaved = IdeNpmIntegration::hasUnsavedDependencies,
    )
    val journal = ActionJournal(::ui, ::showJournal)
    val journalContent = JPanel(BorderLayout())
    /**
     * Only one observer is held: a later observe replaces the earlier one.
     */
    private var observer: AutoInstallController.Listener? = null
    private var installed: (() -> Unit)? = null

    /**
     * Looked up on every access instead of being cached.
     */
    private val status get() = project.service<AutoInstallStatusService>()

    /**
     * Installs run without saving documents; only command, exit code and output of the log reach
     * the Result.
     */
    val controller = AutoInstallController(
        scope,
        install = { current, output ->
            val log = DependencyProjectActions.installProjectDependencies(
                ideProject = project,
                current = current,
                saveDocuments = false,
                outputSink = output,
            )
            AutoInstallController.Result(log.command, log.exitCode, log.output)
        },
        listener = AutoInstallJournal(
            journal,
            onPhaseChanged = { phase -> ui { status.update(phase = phase); observer?.phaseChanged(phase) } },
            onStarted = { current -> ui { observer?.started(current, 1) } },
            onCompleted = { result ->
                ui {
                    observer?.completed(result, 1)
                    // Any non-zero exit code also raises a failure notification carrying the
                    // captured output; exit code 0 only informs the observer.
                    if (result.exitCode != 0) InstallFailureNotifier.notify(project, true, result.output, ::showJournal)
                }
            },
            onStopped = { ui { observer?.stopped() } },
            onDeferred = { key -> ui { status.update(deferredKey = key); observer?.deferred(key) } },
        ),
        prepare = policy::prepare,
        configurePreparation = policy::configure,
        needsBranchEvent = policy::needsEvent,
        changedAfterBatch = policy::changedAfterBatch,
    )

    /**
     * Runs the block immediately on the dispatch thread, otherwise posts it with invokeLater;
     * either way it is skipped once the project is disposed.
     */
    private fun ui(block: () -> Unit) {
        val app = ApplicationManager.getApplication()
        if (app.isDispatchThread) { if (!project.isDisposed) block() } else app.invokeLater { if (!project.isDisposed) block() }
    }

    /** Seeds the controller with the current project before listeners are connected. */
    suspend fun start() {
        // compareAndSet admits only the first caller; every later call returns at once.
        if (!started.compareAndSet(false, true)) return
        // Read on the IO dispatcher; a null result is passed through unchanged.
        val current = withContext(Dispatchers.IO) { project.service<NpmDependencyScannerService>().readCurrentProjectInfo() }
        controller.configure(current)
        controller.setEnabled(status.state.enabled)
        // Waits for work queued by configure and setEnabled before status and subscriptions are
        // set up.
        controller.awaitPendingEvents()
        withContext(Dispatchers.EDT) {
            if (project.isDisposed) return@withContext
            // Example: a null project info leaves available false, any found info sets it true.
            status.update(available = current != null)
            val suppression = project.service<AutoInstallSuppression>()
            val projectConnection = project.messageBus.connect(this@AutoInstallProjectService)
            projectConnection.subscribe(AutoInstallSuppression.TOPIC, AutoInstallSuppression.Listener(controller::setSuppressedRoots))
            // Roots are read after subscribing, so a change published from then on still reaches
            // the controller through the listener.
            controller.setSuppressedRoots(suppression.roots())
            val appConnection = ApplicationManager.getApplication().messageBus.connect(this@AutoInstallProjectService)
            appConnection.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
                override fun after(events: List<VFileEvent>) {
                    // Keeps paths whose text after the last slash is in INPUT_FILES; duplicates
                    // collapse in the set, and an empty set is still passed on.
                    controller.filesChanged(events.mapNotNullTo(mutableSetOf()) { event -> event.path.takeIf { it.substringAfterLast('/') in AutoInstallInputs.INPUT_FILES }?.let(Path::of) })
                }
            })
            appConnection.subscribe(BatchFileChangeListener.TOPIC, object : BatchFileChangeListener {
                // Events for other projects are ignored; for this project the start waits for the
                // controller's job under the thread rules of awaitStopped.
                override fun batchChangeStarted(changedProject: Project, activityName: String?) { if (changedProject == project) controller.batchStarted().awaitStopped() }
                override fun batchChangeCompleted(changedProject: Project) { if (changedProject == project) controller.batchFinished() }
            })
            val gitConnection = project.messageBus.connect(this@AutoInstallProjectService)
            // The key is branch: plus the branch name, or, when detached, HEAD: plus the revision,
            // empty if none, read under a blocking read action.
            gitConnection.subscribe(GitRepository.GIT_REPO_CHANGE, GitRepositoryChangeListener { repo ->
                controller.branchChanged(repo.root.toNioPath(), ReadAction.computeBlocking<String, Throwable> { repo.currentBranch?.name?.let { "branch:$it" } ?: "HEAD:${repo.currentRevision.orEmpty()}" })
            })
            IdeNpmIntegration.connect(project, this@AutoInstallProjectService, { controller.filesChanged(setOf(it)) }, { ui { installed?.invoke() } }, { controller.cancelForExternalInstall(it).awaitStopped() })
        }
    }

    /**
     * Joins only when the thread is neither the dispatch thread nor allowed read access;
     * otherwise, or for a null job, returns without waiting.
     */
    private fun Job?.awaitStopped() {
        val app = ApplicationManager.getApplication()
        if (!app.isDispatchThread && !app.isReadAccessAllowed) runBlocking { this@awaitStopped?.join() }
    }

    fun observe(
        owner: Disposable,
        onPhaseChanged: (AutoInstallController.Phase) -> Unit,
        onStarted: (CurrentProjectInfo) -> Unit,
        onCompleted: (AutoInstallController.Result) -> Unit,
        onStopped: () -> Unit,
        onDeferred: (String?) -> Unit,
        onInstalled: () -> Unit,
    ) {
        observer = object : AutoInstallController.Listener {
            override fun phaseChanged(phase: AutoInstallController.Phase) = onPhaseChanged(phase)
            override fun started(project: CurrentProjectInfo, attempt: Int) = onStarted(project)
            override fun output(chunk: String) = Unit
            override fun completed(result: AutoInstallController.Result, attempts: Int) = onCompleted(result)
            override fun stopped() = onStopped()
            override fun deferred(messageKey: String?) = onDeferred(messageKey)
        }
        installed = onInstalled
        // Replays the stored phase and deferred key so a new observer starts in sync instead of
        // waiting for the next change.
        onPhaseChanged(status.state.phase)
        onDeferred(status.state.deferredKey)
        // After the owner is disposed, callbacks find null and do nothing.
        Disposer.register(owner) { observer = null; installed = null }
    }

    private fun showJournal() { openDependencyToolWindow(project, DependencyToolWindowTab.JOURNAL) }

    /**
     * Bus connections end with this service as their parent, so only the controller and journal
     * need explicit disposal.
     */
    override fun dispose() {
        controller.dispose()
        journal.dispose()
    }
}
