// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the Git plug-in's watch on .git, which updates the project's
// repositories when HEAD or the refs change on disk, so GitRepository.GIT_REPO_CHANGE reaches subscribers.
package git4idea.repo

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText

object GitRepositoryWatcher {
    private const val POLL_MILLIS = 500L

    /**
     * Polls the repositories of [project] (GitRepositoryManager.repositories, including external ones) until the
     * project is disposed. When a repository's HEAD file or the modification times of its
     * refs change, its update() runs, which publishes GIT_REPO_CHANGE when the branch, HEAD revision or branch list
     * differ.
     */
    @JvmStatic
    fun start(project: Project) {
        val stopped = AtomicBoolean()
        Disposer.register(project, Disposable { stopped.set(true) })
        thread(isDaemon = true, name = "Git watcher: ${project.basePath}") {
            val manager = GitRepositoryManager.getInstance(project)
            val seen = HashMap<GitRepository, String>()
            while (!stopped.get() && !project.isDisposed) {
                val repositories = manager.repositories.filterNot { it.isDisposed }
                seen.keys.retainAll(repositories.toSet())
                for (repository in repositories) {
                    if (stopped.get()) break
                    val print = fingerprint(repository)
                    val previous = seen.put(repository, print)
                    if (previous != null && previous != print) {
                        try {
                            repository.update()
                        } catch (error: Exception) {
                            System.err.println("Git watcher: cannot update ${repository.root.path}: $error")
                        }
                    }
                }
                try {
                    Thread.sleep(POLL_MILLIS)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
    }

    /** HEAD's text and the modification times of packed-refs and of every file under refs/. */
    private fun fingerprint(repository: GitRepository): String = buildString {
        val head = repository.gitDir.resolve("HEAD")
        append(if (head.isRegularFile()) runCatching { head.readText() }.getOrDefault("") else "")
        append('|').append(modified(repository.commonDir.resolve("packed-refs")))
        val refs = repository.commonDir.resolve("refs")
        if (Files.isDirectory(refs)) runCatching {
            Files.walk(refs).use { paths -> paths.filter { Files.isRegularFile(it) }.sorted().forEach { append('|').append(it).append('=').append(modified(it)) } }
        }
    }

    private fun modified(path: Path): Long = try {
        Files.getLastModifiedTime(path).toMillis()
    } catch (_: Exception) {
        0L
    }
}
