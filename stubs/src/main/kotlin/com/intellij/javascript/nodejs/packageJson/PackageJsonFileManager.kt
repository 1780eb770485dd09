// Stand-in for the IntelliJ Platform's Node.js support (hosting the plug-in): reports changed package.json files of a
// project on CHANGES_TOPIC. It listens to the file changes the IDE publishes on VirtualFileManager.VFS_CHANGES.
// Written from the plug-in's calls.
package com.intellij.javascript.nodejs.packageJson

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.nio.file.Path

/** One per project, made by getInstance; it listens until the project is disposed. */
class PackageJsonFileManager(private val project: Project) : Disposable {
    enum class PackageJsonEventType { CHANGED, DELETED }

    /** A package.json that was created or changed (CHANGED) or removed (DELETED). */
    class PackageJsonChangeEvent(val file: VirtualFile, val type: PackageJsonEventType)

    fun interface PackageJsonChangesListener {
        fun onChange(events: List<PackageJsonChangeEvent>)
    }

    init {
        ApplicationManager.getApplication().messageBus.connect(this).subscribe(
            VirtualFileManager.VFS_CHANGES,
            object : BulkFileListener {
                override fun after(events: List<VFileEvent>) {
                    val changes = changes(events)
                    if (changes.isNotEmpty() && !project.isDisposed) project.messageBus.syncPublisher(CHANGES_TOPIC).onChange(changes)
                }
            },
        )
    }

    /** The package.json files under the project, outside node_modules, among [events]. */
    private fun changes(events: List<VFileEvent>): List<PackageJsonChangeEvent> {
        val base = project.basePath?.let { Path.of(it).toAbsolutePath().normalize() } ?: return emptyList()
        return events.asSequence()
            .map { Path.of(it.path).toAbsolutePath().normalize() }
            .filter { it.fileName?.toString() == "package.json" && it.startsWith(base) && it.none { part -> part.toString() == "node_modules" } }
            .distinct()
            .map { PackageJsonChangeEvent(VirtualFile(it), if (Files.exists(it)) PackageJsonEventType.CHANGED else PackageJsonEventType.DELETED) }
            .toList()
    }

    override fun dispose() {}

    companion object {
        /** Project-level topic. */
        @JvmField
        val CHANGES_TOPIC: Topic<PackageJsonChangesListener> = Topic.create("package.json changes", PackageJsonChangesListener::class.java)

        @JvmStatic
        fun getInstance(project: Project): PackageJsonFileManager = project.getService(PackageJsonFileManager::class.java)
    }
}
