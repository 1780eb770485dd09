// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the text of a file held in memory. Written from the plug-in's calls.
package com.intellij.openapi.editor

import com.intellij.openapi.vfs.VirtualFile

/** Made by FileDocumentManager, one per file; edits stay in memory until the manager saves them. */
class Document internal constructor(internal val file: VirtualFile, text: String, internal var diskStamp: Long) {
    @Volatile
    private var content = text
    /** True after an edit that is not saved to the file yet. */
    @Volatile
    internal var unsaved = false

    val text: String get() = content

    fun setText(text: CharSequence) {
        content = text.toString()
        unsaved = true
    }

    /** Takes the text as it is on disk, e.g. after a save or a change made outside. */
    internal fun loaded(text: String, stamp: Long) {
        content = text
        diskStamp = stamp
        unsaved = false
    }
}
