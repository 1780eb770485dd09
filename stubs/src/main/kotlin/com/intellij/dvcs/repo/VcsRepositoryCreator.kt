// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the extension that makes a repository for a root. Written from the plug-in's calls.
package com.intellij.dvcs.repo

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.VcsKey
import com.intellij.openapi.vfs.VirtualFile

interface VcsRepositoryCreator {
    val vcsKey: VcsKey

    /** A repository for [root] disposed with [parentDisposable], or null when [root] is not a repository root of this VCS. */
    fun createRepositoryIfValid(project: Project, root: VirtualFile, parentDisposable: Disposable): Repository?
}
