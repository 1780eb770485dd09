// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): choosing files and folders with a JFileChooser (FileChooser, FileChooserDescriptor, FileChooserDescriptorFactory). Written from the plug-in's calls.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import javax.swing.JFileChooser

/** What a chooser may pick: one folder or several (the plug-in only asks for folders). */
class FileChooserDescriptor internal constructor(internal val chooseMultiple: Boolean) {
    internal var title: String? = null
        private set

    fun withTitle(title: String?): FileChooserDescriptor = apply { this.title = title }
}

object FileChooserDescriptorFactory {
    @JvmStatic
    fun multiDirs(): FileChooserDescriptor = FileChooserDescriptor(chooseMultiple = true)

    @JvmStatic
    fun createSingleFolderDescriptor(): FileChooserDescriptor = FileChooserDescriptor(chooseMultiple = false)
}

object FileChooser {
    /**
     * Shows a JFileChooser over [parent] and returns the chosen folders of the local file system;
     * empty when cancelled. It starts at [toSelect] when given.
     */
    @JvmStatic
    fun chooseFiles(
        descriptor: FileChooserDescriptor,
        parent: Component?,
        project: Project?,
        toSelect: VirtualFile?,
    ): Array<VirtualFile> {
        val chooser = JFileChooser().apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            isMultiSelectionEnabled = descriptor.chooseMultiple
            descriptor.title?.let { dialogTitle = it }
            toSelect?.toNioPath()?.toFile()?.let { selectedFile = it }
        }
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return emptyArray()
        val files = if (descriptor.chooseMultiple) chooser.selectedFiles.toList() else listOfNotNull(chooser.selectedFile)
        return files.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it.toPath()) }.toTypedArray()
    }
}
