/*
 * Opens a package manifest in an editor and, when asked, selects the first quoted version value in
 * its text. One pending request is remembered at a time. open() and the editor-manager events both
 * call selectWhenReady, which defers the work to the UI thread, checks that the manifest is the
 * selected text editor, and then waits until the editor is loaded. A newer open() replaces the
 * pending request, so stale callbacks find a different request and stop.
 */
package io.brilavio.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PackageManifestNavigation(private val project: Project, owner: Disposable) {
    /**
     * Request is a plain class, so pending != request compares identity; reopening the same file
     * creates a new request that invalidates older callbacks.
     */
    private class Request(val file: VirtualFile)
    private var pending: Request? = null
    /**
     * Captures the value of the first "version" key; for "version": "1.2.3", group 1 spans 1.2.3.
     */
    private val versionPattern = Regex("\"version\"\\s*:\\s*\"([^\"]*)\"")

    init {
        project.messageBus
            .connect(owner)
            .subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
                override fun fileOpened(source: FileEditorManager, file: VirtualFile) = selectWhenReady()
                override fun selectionChanged(event: FileEditorManagerEvent) = selectWhenReady()
            })
    }

    fun open(file: VirtualFile, selectVersion: Boolean) {
        // Opening without selection clears pending, so an earlier selection request is dropped.
        pending = if (selectVersion) Request(file) else null
        OpenFileDescriptor(project, file).navigate(true)
        selectWhenReady()
    }

    private fun selectWhenReady() {
        val request = pending ?: return
        ApplicationManager.getApplication().invokeLater(Runnable {
            if (project.isDisposed || pending != request) return@Runnable
            val manager = FileEditorManager.getInstance(project)
            val editor = (manager.getSelectedEditor(request.file) as? TextEditor)?.editor ?: return@Runnable
            // Only select the version once the manifest is the visible text editor.
            if (manager.selectedTextEditor != editor) return@Runnable
            manager.runWhenLoaded(editor, Runnable {
                if (project.isDisposed || editor.isDisposed || pending != request) return@Runnable
                // Pending is cleared before the search, so a request is applied at most once even
                // when no version is found.
                pending = null
                val version = versionPattern.find(editor.document.text)?.groups?.get(1) ?: return@Runnable
                val range = version.range
                // IntRange.last is inclusive, so adding 1 gives the exclusive end; a group at
                // offsets 12..16 selects 12 to 17.
                editor.selectionModel.setSelection(range.first, range.last + 1)
                editor.caretModel.moveToOffset(range.first)
                editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
            })
        }, project.disposed)
    }
}
