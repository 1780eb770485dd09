// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): DocumentAdapter, a DocumentListener that reports
// every kind of change through textChanged. Written from the plug-in's calls.
package com.intellij.ui

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

abstract class DocumentAdapter : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = textChanged(e)

    override fun removeUpdate(e: DocumentEvent) = textChanged(e)

    override fun changedUpdate(e: DocumentEvent) = textChanged(e)

    protected abstract fun textChanged(e: DocumentEvent)
}
