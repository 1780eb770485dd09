// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the local file system. Written from the plug-in's calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import java.nio.file.Files
import java.nio.file.Path

/**
 * Finds files on the local disk. The stand-in keeps no cache of the disk, so a refresh has nothing to
 * reconcile; changes under a project reach VFS_CHANGES through ProjectFileWatcher.
 */
class LocalFileSystem private constructor() {
    val protocol: String get() = "file"

    /** The file at [file], or null when nothing exists there. */
    fun findFileByNioFile(file: Path): VirtualFile? = file.takeIf { Files.exists(it) }?.let(::VirtualFile)

    fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFileByNioFile(file)

    /** Runs [onFinish] after the refresh, later on the dispatch thread (the plug-in refreshes [async] only). */
    fun refreshNioFiles(files: Collection<Path>, async: Boolean, recursive: Boolean, onFinish: Runnable) {
        ApplicationManager.getApplication().invokeLater(onFinish)
    }

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance(): LocalFileSystem = instance
    }
}
