// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the Git plug-in's check of a new branch name, run with
// `git check-ref-format --branch`. Written from the plug-in's calls.
package git4idea.validators

import git4idea.GitCommandLine
import git4idea.repo.GitRepository
import java.nio.file.Path

/**
 * A name is valid when `git check-ref-format --branch` accepts it and no local branch of the repositories has that
 * name, is a folder of it or has it as a folder (Git cannot keep both refs).
 */
class GitNewBranchNameValidator private constructor(private val repositories: Collection<GitRepository>) {
    private var lastInput: String? = null
    private var lastError: String? = null

    fun checkInput(inputString: String): Boolean = getErrorText(inputString) == null

    @Synchronized
    fun getErrorText(inputString: String): String? {
        if (inputString != lastInput) {
            lastError = findError(inputString)
            lastInput = inputString
        }
        return lastError
    }

    private fun findError(name: String): String? {
        val directory = repositories.firstOrNull()?.root?.toNioPath() ?: Path.of("").toAbsolutePath()
        val format = GitCommandLine.run(directory, "check-ref-format", "--branch", name)
        if (!format.success) return format.message
        for (repository in repositories) {
            for (branch in repository.branches.localBranches) {
                val existing = branch.name
                when {
                    existing == name -> return "Branch $name already exists in ${repository.root.path}"
                    name.startsWith("$existing/") || existing.startsWith("$name/") ->
                        return "Branch $existing in ${repository.root.path} clashes with $name"
                }
            }
        }
        return null
    }

    companion object {
        @JvmStatic
        fun newInstance(repositories: Collection<GitRepository>): GitNewBranchNameValidator = GitNewBranchNameValidator(repositories)
    }
}
