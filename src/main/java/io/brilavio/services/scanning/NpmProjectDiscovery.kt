/*
 * Walks a directory tree and returns each directory that directly holds a package.json as an npm
 * project root. Common build, tooling and dependency folders and caller-given exclusions are
 * pruned whole, and the depth of projects below the search root can be capped.
 */
package io.brilavio.services.scanning

import java.io.IOException
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.name

object NpmProjectDiscovery {
    /**
     * Zero means no depth limit, and collect rejects negative depths.
     */
    const val UNLIMITED_DEPTH = 0
    const val DEFAULT_DEPTH = 3
    const val MAX_CONFIGURABLE_DEPTH = 64

    private val ignoredDirectories = setOf("node_modules", ".git", "dist", "build", "out", ".idea")

    fun collect(
        searchRoot: Path,
        maxProjectDepth: Int = UNLIMITED_DEPTH,
        excludedDirectories: Collection<Path> = emptyList()
    ): List<Path> {
        require(maxProjectDepth >= UNLIMITED_DEPTH) { "Project discovery depth must not be negative." }

        // Exclusions become normalized absolute paths, so prefix matching works however the caller
        // wrote them.
        val exclusions = excludedDirectories.map { it.toAbsolutePath().normalize() }
        val roots = mutableListOf<Path>()
        // package.json files sit one level below the deepest project directory
        val maxFileDepth = if (maxProjectDepth == UNLIMITED_DEPTH) Int.MAX_VALUE else maxProjectDepth + 1
        Files.walkFileTree(
            searchRoot,
            emptySet<FileVisitOption>(),
            maxFileDepth,
            object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    return if (dir.name in ignoredDirectories ||
                        exclusions.any { dir.toAbsolutePath().normalize().startsWith(it) }
                    ) {
                        FileVisitResult.SKIP_SUBTREE
                    } else {
                        FileVisitResult.CONTINUE
                    }
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (file.fileName.toString() == "package.json") roots.add(file.parent)
                    return FileVisitResult.CONTINUE
                }

                // A directory that cannot be read is passed over; the rest of the walk goes on.
                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
            }
        )
        return roots
    }
}
