// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the file-change topic. Written from the plug-in's calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.util.messages.Topic

object VirtualFileManager {
    /** Application-level topic; ProjectFileWatcher publishes the changes it sees under a project. */
    @JvmField
    val VFS_CHANGES: Topic<BulkFileListener> = Topic.create("NewVirtualFileSystem changes", BulkFileListener::class.java)
}
