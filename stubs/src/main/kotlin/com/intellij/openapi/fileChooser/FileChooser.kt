// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): choosing files and folders with a JFileChooser (FileChooser, FileChooserDescriptor, FileChooserDescriptorFactory). Written from the plug-in's calls.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import javax.swing.JFileChooser

/** What a chooser may pick: files, folders, one or several. */
class FileChooserDescriptor(
    val chooseFiles: Boolean,
    val chooseFolders: Boolean,
    val chooseMultiple: Boolean,
) {
    var title: String? = null
        private set

    fun withTitle(title: String?): FileChooserDescriptor = apply { this.title = title }
}

object FileChooserDescriptorFactory {
    @JvmStatic
    fun multiDirs(): FileChooserDescriptor = FileChooserDescriptor(chooseFiles = false, chooseFolders = true, chooseMultiple = true)

    @JvmStatic
    fun createSingleFolderDescriptor(): FileChooserDescriptor =
        FileChooserDescriptor(chooseFiles = false, chooseFolders = true, chooseMultiple = false)
}

object FileChooser {
    /**
     * Shows a JFileChooser over [parent] and returns the chosen files of the local file system;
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
            fileSelectionMode = when {
                descriptor.chooseFiles && descriptor.chooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
                descriptor.chooseFolders -> JFileChooser.DIRECTORIES_ONLY
                else -> JFileChooser.FILES_ONLY
            }
            isMultiSelectionEnabled = descriptor.chooseMultiple
            descriptor.title?.let { dialogTitle = it }
            toSelect?.toNioPath()?.toFile()?.let { selectedFile = it }
        }
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return emptyArray()
        val files = if (descriptor.chooseMultiple) chooser.selectedFiles.toList() else listOfNotNull(chooser.selectedFile)
        return files.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it.toPath()) }.toTypedArray()
    }
}
