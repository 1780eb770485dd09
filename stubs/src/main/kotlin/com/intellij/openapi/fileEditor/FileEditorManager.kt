// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the project's open files and the selected one, with
// plain text editors and no editor UI. Written from the plug-in's calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class FileEditorManager(private val project: Project) : Disposable {
    private val editors = LinkedHashMap<VirtualFile, TextEditor>()
    private var selected: VirtualFile? = null

    /**
     * Opens [file] in a text editor over its document, or reuses the open one, and selects it;
     * subscribers of FILE_EDITOR_MANAGER hear fileOpened for a new editor and selectionChanged for a
     * new selection. A file without a document (a folder, a missing file) opens nothing.
     */
    internal fun openFile(file: VirtualFile) {
        val publisher = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
        if (file !in editors) {
            val document = FileDocumentManager.getInstance().getDocument(file) ?: return
            editors[file] = TextEditor(Editor(document))
            publisher.fileOpened(this, file)
        }
        if (selected != file) {
            selected = file
            publisher.selectionChanged(FileEditorManagerEvent())
        }
    }

    fun getSelectedEditor(file: VirtualFile): FileEditor? = editors[file]

    val selectedTextEditor: Editor? get() = selected?.let { editors[it]?.editor }

    /** Stand-in editors are loaded as soon as they exist, so [runnable] runs at once. */
    fun runWhenLoaded(editor: Editor, runnable: Runnable) = runnable.run()

    /** Closes the editors with the project. */
    override fun dispose() {
        editors.values.forEach { it.editor.isDisposed = true }
        editors.clear()
        selected = null
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.service()
    }
}
