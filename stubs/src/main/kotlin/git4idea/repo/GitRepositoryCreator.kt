// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the Git plug-in's repository creator. Written from the plug-in's calls.
package git4idea.repo

import com.intellij.dvcs.repo.Repository
import com.intellij.dvcs.repo.VcsRepositoryCreator
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vcs.VcsKey
import com.intellij.openapi.vfs.VirtualFile
import git4idea.GitVcs

class GitRepositoryCreator : VcsRepositoryCreator {
    override val vcsKey: VcsKey get() = GitVcs.getKey()

    override fun createRepositoryIfValid(project: Project, root: VirtualFile, parentDisposable: Disposable): Repository? =
        GitRepository.createIfValid(project, root)?.also { Disposer.register(parentDisposable, it) }
}
