// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): maps local files to their documents and saves them.
// Written from the plug-in's calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

class FileDocumentManager private constructor() {
    private val documents = HashMap<VirtualFile, Document>()

    /**
     * The file's document, read from disk on first use. A document without unsaved edits takes the
     * disk's text again when the file changed since; null for folders and missing files.
     */
    fun getDocument(file: VirtualFile): Document? {
        synchronized(documents) {
            val path = file.toNioPath()
            val existing = documents[file]
            if (!Files.isRegularFile(path)) return existing
            val stamp = stamp(path)
            if (existing != null) {
                if (!existing.unsaved && existing.diskStamp != stamp) existing.loaded(Files.readString(path), stamp)
                return existing
            }
            return Document(file, Files.readString(path), stamp).also { documents[file] = it }
        }
    }

    fun getFile(document: Document): VirtualFile? = document.file

    val unsavedDocuments: Array<Document>
        get() = synchronized(documents) { documents.values.filter { it.unsaved }.toTypedArray() }

    /** Writes the document's text to its file when it has unsaved edits. */
    fun saveDocument(document: Document) {
        synchronized(documents) {
            if (!document.unsaved) return
            val path = document.file.toNioPath()
            val text = document.text
            Files.writeString(path, text)
            document.loaded(text, stamp(path))
        }
    }

    private fun stamp(path: Path) = Files.getLastModifiedTime(path).to(TimeUnit.NANOSECONDS)

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance(): FileDocumentManager = instance
    }
}
