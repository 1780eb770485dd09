// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): events of FileEditorManager. Written from the plug-in's calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile)
    fun selectionChanged(event: FileEditorManagerEvent)

    companion object {
        /** Project-level topic. */
        val FILE_EDITOR_MANAGER: Topic<FileEditorManagerListener> =
            Topic.create("file editor events", FileEditorManagerListener::class.java)
    }
}

/** The selected file changed. */
class FileEditorManagerEvent internal constructor()
