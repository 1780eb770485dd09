// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): editors opened by FileEditorManager. Written from the plug-in's calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile

interface FileEditor {
    val file: VirtualFile
}

class TextEditor internal constructor(override val file: VirtualFile, val editor: Editor) : FileEditor
