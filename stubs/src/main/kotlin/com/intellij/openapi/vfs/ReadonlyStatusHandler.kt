// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): read-only checks of local files. Written from the plug-in's calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.project.Project
import java.nio.file.Files

class ReadonlyStatusHandler private constructor() {
    /** Reports the files the disk does not let this process write; nothing is changed on disk. */
    fun ensureFilesWritable(files: Collection<VirtualFile>): OperationStatus =
        OperationStatus(files.filter { !Files.isWritable(it.toNioPath()) })

    class OperationStatus internal constructor(private val readonlyFiles: List<VirtualFile>) {
        fun hasReadonlyFiles(): Boolean = readonlyFiles.isNotEmpty()
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ReadonlyStatusHandler = ReadonlyStatusHandler()
    }
}
