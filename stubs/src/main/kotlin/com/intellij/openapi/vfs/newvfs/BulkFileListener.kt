// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): listener of VirtualFileManager.VFS_CHANGES. Written from the plug-in's calls.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface BulkFileListener {
    fun after(events: List<VFileEvent>)
}
