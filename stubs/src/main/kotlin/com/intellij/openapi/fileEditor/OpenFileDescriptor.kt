// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): a place in a file to open. Written from the plug-in's calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class OpenFileDescriptor(private val project: Project, private val file: VirtualFile) {
    fun navigate(requestFocus: Boolean) {
        FileEditorManager.getInstance(project).openFile(file)
    }
}
