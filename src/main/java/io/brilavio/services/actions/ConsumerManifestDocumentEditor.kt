/*
 * Applies a text transform to a manifest file through the IDE document layer and then saves it. It
 * must be called on the dispatch thread. It returns false when the project is disposed or the file
 * stays read-only, and it throws when the file or its document cannot be found.
 */
package io.brilavio.services.actions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.ReadonlyStatusHandler
import java.nio.file.Path

object ConsumerManifestDocumentEditor {
    fun update(project: Project, path: Path, transform: (String) -> String): Boolean {
        ApplicationManager.getApplication().assertIsDispatchThread()
        return WriteIntentReadAction.compute {
            if (project.isDisposed) return@compute false
            val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
                ?: error("Manifest is unavailable: $path")
            if (ReadonlyStatusHandler.getInstance(project)
                    .ensureFilesWritable(listOf(file))
                    .hasReadonlyFiles()
            ) return@compute false
            val manager = FileDocumentManager.getInstance()
            val document = manager.getDocument(file)
                ?: error("Cannot edit manifest: $path")
            // The transform runs inside a write command so the edit can be undone. setText is
            // skipped when the transform changes nothing.
            WriteCommandAction.runWriteCommandAction(project) {
                val updated = transform(document.text)
                if (updated != document.text) document.setText(updated)
            }
            // Saving writes the document back to the file on disk, so the file matches the edited
            // text.
            manager.saveDocument(document)
            true
        }
    }
}
