/*
 * Moves selected dependency folders into a temporary backup under the project root and then runs
 * the install callback. On an exception or a non-zero exit code, it puts the folders back. On
 * success, it deletes the backup.
 */
package io.brilavio.services.actions

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

internal object CleanInstall {
    fun run(
        root: Path,
        relativePaths: List<String>,
        output: ((String) -> Unit)?,
        install: () -> ProcessCommandRunner.Result
    ): ProcessCommandRunner.Result {
        // The real path resolves symlinks in the root itself, so the later symlink walk and
        // relativize work against the canonical base.
        val base = root.toRealPath()
        val paths = relativePaths.map { relative ->
            val path = Path.of(relative)
            // Absolute paths and ".", "..", or ".git" segments are rejected, so every resolved
            // target stays under base.
            require(!path.isAbsolute && path.none { it.toString() == ".." || it.toString() == "." || it.toString() == ".git" }) {
                "Unsupported cleanup path"
            }
            // For example, "packages/app/node_modules" is accepted, while the two yarn entries
            // must match exactly.
            val allowed = path.fileName.toString() == "node_modules" ||
                    relative == ".yarn/install-state.gz" ||
                    relative == ".yarn/unplugged"
            require(allowed) { "Unsupported cleanup path" }
            base.resolve(path).also { value ->
                generateSequence(value.parent) { if (it == base) null else it.parent }
                    .firstOrNull(Files::isSymbolicLink)
                    ?.let {
                        throw IllegalArgumentException("Cannot clean dependencies through a symlink: ${value.parent}")
                    }
            }
        }
        // NOFOLLOW_LINKS counts a target that is itself a link, even a dangling one.
        val removed = paths.filter { Files.exists(it, LinkOption.NOFOLLOW_LINKS) }
        if (removed.isEmpty()) return install()

        val backup = Files.createTempDirectory(base, ".dependency-radar-reinstall-")
        val moved = ArrayList<Pair<Path, Path>>()
        return try {
            removed.forEach { path ->
                val saved = backup.resolve(base.relativize(path))
                Files.createDirectories(saved.parent)
                Files.move(path, saved)
                // Each pair is recorded only after its move succeeds, so rollback touches only
                // what actually moved.
                moved += path to saved
            }
            output?.invoke("Reinstalling dependencies from scratch; keeping the lockfile.\n")
            install()
        } catch (error: Throwable) {
            // Put the moved dependencies back before propagating the failure.
            try {
                restore(moved, backup)
            } catch (rollbackFailure: Throwable) {
                error.addSuppressed(rollbackFailure)
            }
            throw error
        }.also { result ->
            if (result.exitCode != 0) restore(moved, backup) else runCatching { remove(backup) }.onFailure {
                output?.invoke("Previous dependencies could not be removed; backup retained at $backup\n")
            }
        }
    }

    private fun remove(path: Path) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return

        // Deletes in post-order: files first, then each directory once it is empty.
        Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                Files.delete(file)
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                if (exc != null) throw exc
                Files.delete(dir)
                return FileVisitResult.CONTINUE
            }
        })
    }

    private fun restore(moved: MutableList<Pair<Path, Path>>, backup: Path) {
        // Clears the interrupt flag while rolling back and sets it again in finally, so the caller
        // still sees the interrupt.
        val interrupted = Thread.interrupted()
        try {
            // Moves are undone last-first. Entries whose saved copy no longer exists are skipped.
            moved.asReversed().forEach { (path, saved) ->
                if (Files.exists(saved, LinkOption.NOFOLLOW_LINKS)) {
                    // Clears whatever the install recreated at the original path, so the saved
                    // folder can be moved back into place.
                    remove(path)
                    Files.createDirectories(path.parent)
                    Files.move(saved, path)
                }
            }
            // The backup is deleted only when every restore step succeeded. If a step throws, the
            // backup is left on disk.
            remove(backup)
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }
}
