// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): a repository of a distributed version-control system. Written from the plug-in's calls.
package com.intellij.dvcs.repo

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile

interface Repository : Disposable {
    /** The working-tree root of the repository. */
    val root: VirtualFile

    /** Reads the repository's state again from disk. */
    fun update()
}
