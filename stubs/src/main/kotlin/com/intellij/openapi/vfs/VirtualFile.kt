// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): a file of the local file system. Written from the plug-in's calls.
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** A local file or directory, identified by its absolute normalized path; two instances for one path are equal. */
class VirtualFile(path: Path) {
    private val nioPath: Path = path.toAbsolutePath().normalize()

    /** The path with '/' separators, as the IDE gives it. */
    val path: String get() = nioPath.toString().replace(File.separatorChar, '/')
    /** The path as the system writes it, for display. */
    val presentableUrl: String get() = nioPath.toString()
    val isDirectory: Boolean get() = Files.isDirectory(nioPath)
    val isInLocalFileSystem: Boolean get() = true
    val fileSystem: LocalFileSystem get() = LocalFileSystem.getInstance()

    fun toNioPath(): Path = nioPath

    override fun equals(other: Any?) = other is VirtualFile && other.nioPath == nioPath
    override fun hashCode() = nioPath.hashCode()
}
