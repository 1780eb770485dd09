// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): a text field with a browse button that opens a file chooser (TextFieldWithBrowseButton, TextComponentAccessor). Written from the plug-in's calls.
package com.intellij.openapi.ui

import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.BorderLayout
import java.awt.Component
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextField

/** Reads and writes the text of a component for a browse button. */
interface TextComponentAccessor<T : Component> {
    fun getText(component: T): String

    fun setText(component: T, text: String)

    companion object {
        /** The chosen path replaces the field's whole text. */
        @JvmField
        val TEXT_FIELD_WHOLE_TEXT: TextComponentAccessor<JTextField> = object : TextComponentAccessor<JTextField> {
            override fun getText(component: JTextField): String = component.text

            override fun setText(component: JTextField, text: String) {
                component.text = text
            }
        }
    }
}

/** A JTextField with a "…" button beside it. */
class TextFieldWithBrowseButton : JPanel(BorderLayout(2, 0)) {
    private val textField = JTextField()
    private val browseButton = JButton("\u2026")

    var text: String
        get() = textField.text
        set(value) {
            textField.text = value
        }

    init {
        add(textField, BorderLayout.CENTER)
        add(browseButton, BorderLayout.EAST)
    }

    override fun setToolTipText(text: String?) {
        super.setToolTipText(text)
        textField.toolTipText = text
    }

    /**
     * The button opens a file chooser for [descriptor], starting at the path in the field, and
     * writes the chosen path into the field through [accessor].
     */
    fun addBrowseFolderListener(
        project: Project?,
        descriptor: FileChooserDescriptor,
        accessor: TextComponentAccessor<in JTextField>,
    ) {
        browseButton.addActionListener {
            val current = accessor.getText(textField).trim()
                .takeIf { it.isNotEmpty() }
                ?.let { runCatching { Path.of(it) }.getOrNull() }
                ?.takeIf { Files.exists(it) }
                ?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }
            FileChooser.chooseFiles(descriptor, this, project, current).firstOrNull()?.let {
                accessor.setText(textField, it.toNioPath().toString())
            }
        }
    }
}
