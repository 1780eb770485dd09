// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the listener of GitRepository.GIT_REPO_CHANGE. Written from the plug-in's calls.
package git4idea.repo

fun interface GitRepositoryChangeListener {
    fun repositoryChanged(repository: GitRepository)
}
