// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the registry of repository creators. Written from the plug-in's calls.
package com.intellij.dvcs.repo

import git4idea.repo.GitRepositoryCreator

class VcsRepositoryManager private constructor() {
    /** The creators registered by the installed VCS plug-ins. */
    class CreatorExtensionPoint(val extensionList: List<VcsRepositoryCreator>)

    companion object {
        /** The stand-in host has the Git plug-in installed, so its creator is the one registered. */
        @JvmField
        val EP_NAME = CreatorExtensionPoint(listOf(GitRepositoryCreator()))
    }
}
