// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the project's Git repositories. Written from the plug-in's calls.
package git4idea.repo

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import git4idea.GitCommandLine
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap

/**
 * The repositories found for the project on first use: the one holding the project folder and every working tree
 * below it (node_modules is not searched), plus those added through addExternalRepository.
 */
@Service(Service.Level.PROJECT)
class GitRepositoryManager(private val project: Project) {
    private val found: List<GitRepository> by lazy { discover() }
    private val external = ConcurrentHashMap<VirtualFile, GitRepository>()

    val repositories: List<GitRepository> get() = found + external.values

    fun getRepositoryForRoot(root: VirtualFile?): GitRepository? =
        root?.let { external[it] ?: found.firstOrNull { repository -> repository.root == it } }

    fun addExternalRepository(root: VirtualFile, repository: GitRepository) {
        external[root] = repository
    }

    fun removeExternalRepository(root: VirtualFile) {
        external.remove(root)
    }

    private fun discover(): List<GitRepository> {
        val base = project.basePath?.let { Path.of(it).toAbsolutePath().normalize() } ?: return emptyList()
        if (!Files.isDirectory(base)) return emptyList()
        val roots = LinkedHashSet<Path>()
        val top = GitCommandLine.run(base, "rev-parse", "--show-toplevel")
        if (top.success) {
            // Git prints the real path; the same folder is kept under the project's spelling of it when one holds the other.
            val realTop = Path.of(top.output)
            val realBase = base.toRealPath()
            val spelled = if (realBase.startsWith(realTop)) generateSequence(base) { it.parent }.drop(realBase.nameCount - realTop.nameCount).firstOrNull() else null
            roots.add(spelled?.takeIf { runCatching { it.toRealPath() == realTop }.getOrDefault(false) } ?: realTop)
        }
        try {
            Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    val name = dir.fileName?.toString()
                    if (dir != base && (name == "node_modules" || name == ".git")) return FileVisitResult.SKIP_SUBTREE
                    if (Files.exists(dir.resolve(".git"))) roots.add(dir)
                    return FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
            })
        } catch (_: IOException) {
        }
        return roots.mapNotNull { LocalFileSystem.getInstance().refreshAndFindFileByNioFile(it)?.let { root -> GitRepository.createIfValid(project, root) } }.distinctBy { it.root }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): GitRepositoryManager = project.service()
    }
}
