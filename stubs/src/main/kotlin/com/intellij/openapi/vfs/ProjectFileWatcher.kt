// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the IDE's file watcher, which turns changes on disk under
// a project into VirtualFileManager.VFS_CHANGES events. Written from the plug-in's calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import java.io.File
import java.io.IOException
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.StandardWatchEventKinds.OVERFLOW
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object ProjectFileWatcher {
    /** Folders whose contents are not watched: installed packages and Git's own files. */
    private val skipped = setOf("node_modules", ".git")
    /** Changes arriving within this time of each other are published as one list. */
    private const val QUIET_MILLIS = 100L
    /** A list is published at the latest this long after its first change. */
    private const val MAX_BATCH_MILLIS = 1000L

    /**
     * Watches the folder tree under [basePath] until [parent] is disposed. Each batch of created,
     * changed or deleted files is published on the application bus as VFS_CHANGES after(), on the
     * dispatch thread.
     */
    fun start(basePath: String, parent: Disposable) {
        val root = Path.of(basePath).toAbsolutePath().normalize()
        val service = root.fileSystem.newWatchService()
        val closed = AtomicBoolean()
        val folders = ConcurrentHashMap<WatchKey, Path>()
        Disposer.register(parent, Disposable {
            closed.set(true)
            service.close()
        })
        register(service, folders, root, null)
        thread(isDaemon = true, name = "File watcher: $root") {
            try {
                while (!closed.get()) {
                    var key: WatchKey? = service.take()
                    val changed = LinkedHashSet<Path>()
                    val deadline = System.currentTimeMillis() + MAX_BATCH_MILLIS
                    while (key != null) {
                        val folder = folders[key]
                        for (event in key.pollEvents()) {
                            if (folder == null || event.kind() == OVERFLOW) continue
                            val path = folder.resolve(event.context() as Path)
                            if (path.fileName.toString() in skipped) continue
                            changed.add(path)
                            if (event.kind() == ENTRY_CREATE && Files.isDirectory(path)) register(service, folders, path, changed)
                        }
                        if (!key.reset()) folders.remove(key)
                        key = if (System.currentTimeMillis() < deadline) service.poll(QUIET_MILLIS, TimeUnit.MILLISECONDS) else null
                    }
                    if (changed.isNotEmpty()) publish(changed.map { VFileEvent(it.toString().replace(File.separatorChar, '/')) }, closed)
                }
            } catch (_: ClosedWatchServiceException) {
            } catch (_: InterruptedException) {
            }
        }
    }

    /** Registers [folder] and the folders under it; files found there are added to [found] when given. */
    private fun register(service: WatchService, folders: MutableMap<WatchKey, Path>, folder: Path, found: MutableSet<Path>?) {
        try {
            Files.walkFileTree(folder, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (dir != folder && dir.fileName.toString() in skipped) return FileVisitResult.SKIP_SUBTREE
                    folders[dir.register(service, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY)] = dir
                    if (dir != folder) found?.add(dir)
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    found?.add(file)
                    return FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
            })
        } catch (_: IOException) {
            // The folder went away before it could be watched; its deletion arrives as an event.
        } catch (_: ClosedWatchServiceException) {
        }
    }

    private fun publish(events: List<VFileEvent>, closed: AtomicBoolean) {
        val application = ApplicationManager.getApplication()
        application.invokeLater {
            if (closed.get()) return@invokeLater
            application.messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(events)
        }
    }
}
