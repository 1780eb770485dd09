/*
 * Small npm projects and git repositories for tests, made in a temporary folder: package.json and
 * other files written as given, git run on the command line, and the IDE stand-in's Project opened
 * on a folder. The test JVM's HOME (set by surefire) is created here so npm and git find it empty.
 */
package io.brilavio.testing

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

object TestProjects {
    init {
        System.getenv("HOME")?.let { Files.createDirectories(Path.of(it)) }
    }

    fun tempDir(prefix: String = "radar"): Path = Files.createTempDirectory(prefix).toRealPath()

    /** Writes each file (relative path to text) under root and returns root. */
    fun write(root: Path, vararg files: Pair<String, String>): Path {
        files.forEach { (relative, text) ->
            val file = root.resolve(relative)
            Files.createDirectories(file.parent)
            Files.writeString(file, text)
        }
        return root
    }

    fun packageJson(
        name: String,
        version: String = "1.0.0",
        dependencies: Map<String, String> = emptyMap(),
        devDependencies: Map<String, String> = emptyMap(),
        private: Boolean? = null,
    ): String {
        fun section(key: String, entries: Map<String, String>) =
            if (entries.isEmpty()) "" else ",\n  \"$key\": {" +
                entries.entries.joinToString(",") { "\n    \"${it.key}\": \"${it.value}\"" } + "\n  }"
        return "{\n  \"name\": \"$name\",\n  \"version\": \"$version\"" + (private?.let { ",\n  \"private\": $it" } ?: "") +
            section("dependencies", dependencies) + section("devDependencies", devDependencies) + "\n}\n"
    }

    /** Runs git in dir and returns its output; fails the test on a non-zero exit. */
    fun git(dir: Path, vararg args: String): String {
        val process = ProcessBuilder(listOf("git", "-c", "user.name=Test", "-c", "user.email=test@example.invalid") + args)
            .directory(dir.toFile())
            .redirectErrorStream(true)
            .start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "git ${args.joinToString(" ")}: $output" }
        return output
    }

    /** A git repository at dir with everything committed on branch main. */
    fun gitRepository(dir: Path): Path {
        git(dir, "init", "-q", "-b", "main")
        git(dir, "add", "-A")
        git(dir, "commit", "-q", "-m", "init")
        return dir
    }

    fun openProject(dir: Path): Project = ProjectManager.getInstance().openProject(dir)
}
