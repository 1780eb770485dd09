// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): a Git repository of the project, read by running `git`.
// Written from the plug-in's calls.
package git4idea.repo

import com.intellij.dvcs.repo.Repository
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import git4idea.GitCommandLine
import java.nio.file.Path

/** A branch: [fullName] is its ref (refs/heads/dev, refs/remotes/origin/main), [name] the short form (dev, origin/main). */
data class GitBranch(val name: String, val fullName: String)

class GitBranchesCollection(val localBranches: List<GitBranch>, val remoteBranches: List<GitBranch>)

/**
 * The repository whose working tree is [root]. Its state is read from `git` when it is made and on each update();
 * an update that finds another branch, revision or branch list publishes GIT_REPO_CHANGE on the project's bus.
 */
class GitRepository internal constructor(private val project: Project, val root: VirtualFile) : Repository {
    private class State(val currentBranch: GitBranch?, val currentRevision: String?, val branches: GitBranchesCollection) {
        fun sameAs(other: State) = currentBranch == other.currentBranch && currentRevision == other.currentRevision &&
            branches.localBranches == other.branches.localBranches && branches.remoteBranches == other.branches.remoteBranches
    }

    private val directory: Path = root.toNioPath()

    /** Git's folder for this working tree (.git, or the worktree's folder under the main one) and the folder shared by all worktrees. */
    internal val gitDir: Path
    internal val commonDir: Path

    init {
        val dirs = GitCommandLine.run(directory, "rev-parse", "--absolute-git-dir", "--git-common-dir")
        val lines = dirs.output.lines()
        gitDir = Path.of(lines.firstOrNull().orEmpty())
        commonDir = directory.resolve(lines.getOrNull(1) ?: lines.firstOrNull().orEmpty()).normalize()
    }

    @Volatile
    private var state: State = read()

    @Volatile
    internal var isDisposed = false
        private set

    /** The checked-out branch, or null when HEAD is detached. */
    val currentBranch: GitBranch? get() = state.currentBranch

    /** The commit HEAD points at, or null in a repository without commits. */
    val currentRevision: String? get() = state.currentRevision

    val branches: GitBranchesCollection get() = state.branches

    /** Reads the repository's state again from `git`. */
    fun update() {
        val changed = synchronized(this) {
            val next = read()
            val changed = !next.sameAs(state)
            state = next
            changed
        }
        if (changed && !isDisposed && !project.isDisposed) {
            project.messageBus.syncPublisher(GIT_REPO_CHANGE).repositoryChanged(this)
        }
    }

    override fun dispose() {
        isDisposed = true
    }

    private fun read(): State {
        val head = GitCommandLine.run(directory, "symbolic-ref", "-q", "HEAD")
        val revision = GitCommandLine.run(directory, "rev-parse", "-q", "--verify", "HEAD^{commit}")
        val refs = GitCommandLine.run(directory, "for-each-ref", "--format=%(refname)", "refs/heads", "refs/remotes")
        val names = refs.output.lines().filter(String::isNotBlank)
        // A remote's HEAD is a pointer to one of its branches, not a branch of its own.
        val local = names.filter { it.startsWith(LOCAL) }.map { GitBranch(it.removePrefix(LOCAL), it) }
        val remote = names.filter { it.startsWith(REMOTE) && !it.endsWith("/HEAD") }.map { GitBranch(it.removePrefix(REMOTE), it) }
        val current = head.output.takeIf { head.success && it.startsWith(LOCAL) }?.let { GitBranch(it.removePrefix(LOCAL), it) }
        return State(current, revision.output.takeIf { revision.success && it.isNotEmpty() }, GitBranchesCollection(local, remote))
    }

    companion object {
        private const val LOCAL = "refs/heads/"
        private const val REMOTE = "refs/remotes/"

        /** Published on the project's bus when a repository's branch, HEAD or branches change. */
        @JvmField
        val GIT_REPO_CHANGE: Topic<GitRepositoryChangeListener> =
            Topic.create("GitRepository change", GitRepositoryChangeListener::class.java)

        /** The repository at [root] when [root] is the top of a Git working tree, else null. */
        internal fun createIfValid(project: Project, root: VirtualFile): GitRepository? {
            val top = GitCommandLine.run(root.toNioPath(), "rev-parse", "--show-toplevel")
            if (!top.success || !sameFile(Path.of(top.output), root.toNioPath())) return null
            return GitRepository(project, root)
        }

        private fun sameFile(a: Path, b: Path) = try {
            a.toRealPath() == b.toRealPath()
        } catch (_: Exception) {
            a.toAbsolutePath().normalize() == b.toAbsolutePath().normalize()
        }
    }
}
