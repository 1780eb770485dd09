// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): editors opened by FileEditorManager. Written from the plug-in's calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor

interface FileEditor

class TextEditor internal constructor(val editor: Editor) : FileEditor
