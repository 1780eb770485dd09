// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the Git plug-in's branch operations, run with the `git`
// command line. Written from the plug-in's calls.
package git4idea.branch

import com.intellij.ide.file.BatchFileChangeListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import git4idea.GitCommandLine
import git4idea.repo.GitRepository
import kotlin.concurrent.thread

/**
 * Each operation runs in the background, one repository after another, inside a batch file change announced on the
 * application bus, and stops at the first failure, which is logged as the IDE's error notification would tell it.
 * The touched repositories are then updated, which publishes GIT_REPO_CHANGE for those that changed, and the
 * callback runs on the dispatch thread.
 */
@Service(Service.Level.PROJECT)
class GitBrancher(private val project: Project) {
    /** `git checkout -b [newBranchName] [startPoint]` in each of [repositories]. */
    fun checkoutNewBranchStartingFrom(newBranchName: String, startPoint: String, repositories: List<GitRepository>, callback: (() -> Unit)?) =
        run("Cannot check out new branch $newBranchName", repositories.associateWith { startPoint }, callback) { repository, start ->
            GitCommandLine.run(repository.root.toNioPath(), "checkout", "-b", newBranchName, start)
        }

    /** `git branch [name] <start point>` in each repository of [startPoints]. */
    fun createBranch(name: String, startPoints: Map<GitRepository, String>, callback: (() -> Unit)?) =
        run("Cannot create branch $name", startPoints, callback) { repository, start ->
            GitCommandLine.run(repository.root.toNioPath(), "branch", name, start)
        }

    private fun run(
        title: String,
        startPoints: Map<GitRepository, String>,
        callback: (() -> Unit)?,
        command: (GitRepository, String) -> git4idea.GitResult,
    ) {
        thread(isDaemon = true, name = "Git: $title") {
            val batch = ApplicationManager.getApplication().messageBus.syncPublisher(BatchFileChangeListener.TOPIC)
            batch.batchChangeStarted(project, title)
            try {
                for ((repository, start) in startPoints) {
                    val result = command(repository, start)
                    if (!result.success) {
                        LOG.warn("$title in ${repository.root.path}: ${result.message}")
                        break
                    }
                }
                startPoints.keys.forEach { if (!project.isDisposed) it.update() }
            } finally {
                batch.batchChangeCompleted(project)
                if (callback != null) ApplicationManager.getApplication().invokeLater { callback() }
            }
        }
    }

    companion object {
        private val LOG = Logger.getInstance(GitBrancher::class.java)

        @JvmStatic
        fun getInstance(project: Project): GitBrancher = project.service()
    }
}
