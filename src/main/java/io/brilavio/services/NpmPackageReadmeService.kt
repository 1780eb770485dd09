/*
 * Fetches a package's README, either by running the project's package manager or by reading a
 * README file from local directories, and returns it as a PackageReadme result. load builds
 * candidate commands with commands, runs each through execute, skips any the manager reports as
 * unsupported, and passes the first usable output to parse. If that README has no base URI, a
 * second query for the repository field supplies one through repositoryBaseUri. Both parse and
 * readLocal pass their text through content, which turns empty text into Unavailable and caps the
 * length at MAX_README_CHARS.
 */
package io.brilavio.services

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand
import com.intellij.openapi.project.Project
import io.brilavio.BrilaVioBundle
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.process.NodeProcessCommandResolver
import io.brilavio.services.actions.ProcessCommandRunner
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

object NpmPackageReadmeService {
    private val mapper = ObjectMapper()
    /**
     * The order matters: readLocal sorts matches by their index here, so readme.md wins over
     * readme.txt in the same directory.
     */
    private val README_NAMES = listOf("readme.md", "readme.markdown", "readme.txt", "readme")
    const val MAX_README_CHARS = 500_000

    data class Request(
        val project: CurrentProjectInfo,
        val name: String?,
        val localRoots: List<Path> = emptyList(),
    )

    fun load(project: Project, request: Request): PackageReadme {
        val projectInfo = request.project
        /**
         * A null name means only local roots are searched and no process is started.
         */
        val packageName = request.name ?: return readLocal(request.localRoots)
        val packageManager = projectInfo.packageManager
        val packageManagerName =
            NodeProcessCommandResolver.packageManagerName(project, packageManager?.name)
        val installedVersion = packageManager?.version
        val location = NpmRegistryResolver.resolve(
            projectInfo.root,
            packageName,
            null,
            packageManagerName,
            installedVersion,
        )
        val environment = NpmRegistryResolver.executionEnvironment(
            projectInfo.root,
            packageName,
            packageManagerName,
            installedVersion,
            location,
        )
        /**
         * The first candidate not reported as unsupported decides the result; if every candidate
         * is unsupported, the loop ends and Failure is returned.
         */
        for (candidate in commands(packageManagerName, installedVersion, packageName)) {
            val result = execute(project, projectInfo, environment, candidate)
            if (NpmPublicationStatusService.isUnsupportedCommand(result.output)) continue
            val parsed = parse(result.exitCode, result.output)
            // A missing base means the README output carried no usable repository field, so a
            // separate repository-only query is tried before returning.
            if (parsed is PackageReadme.Content && parsed.baseUri == null) {
                try {
                    for (repositoryCommand in commands(packageManagerName, installedVersion, packageName, readme = false)) {
                        val repositoryResult = execute(project, projectInfo, environment, repositoryCommand)
                        if (NpmPublicationStatusService.isUnsupportedCommand(repositoryResult.output)) continue
                        // Returns after the first supported repository command; a non-zero exit
                        // keeps the README but leaves baseUri null.
                        return parsed.copy(
                            baseUri = if (repositoryResult.exitCode == 0) repositoryBaseFromOutput(repositoryResult.output) else null,
                        )
                    }
                } catch (cancelled: CancellationException) {
                    // Cancellation and interruption are rethrown so the catch-all below does not
                    // swallow them.
                    throw cancelled
                } catch (interrupted: InterruptedException) {
                    throw interrupted
                } catch (ignored: Exception) {
                    // The repository lookup only adds a base URI; the README itself is still returned.
                }
                // Reached when every repository command was unsupported or one of them threw; the
                // README is returned without a base.
                return parsed
            }
            return parsed
        }
        return PackageReadme.Failure(BrilaVioBundle.message("consumer.readme.failed"))
    }

    internal fun commands(
        manager: String,
        version: String?,
        name: String,
        readme: Boolean = true,
    ): List<Pair<NpmCommand, List<String>>> {
        val field = if (readme) "readme" else "repository"
        if (manager == "yarn") {
            // Yarn 2+ (or an unknown version) gets the npm-style query first, then `yarn info`.
            val major = version?.substringBefore('.')?.toIntOrNull()
            // For example, version "1.22.19" gives major 1 and falls through to plain yarn info,
            // while "3.6.0" or a null version tries the npm-style query first.
            if (major == null || major >= 2) {
                return listOf(
                    NpmCommand.NPM to listOf("info", name, "--fields", if (readme) "readme,repository" else "repository", "--json"),
                    NpmCommand.INFO to listOf(name, field, "--json"),
                )
            }
        }
        // For the README, npm and other managers run "view <name> readme repository --json", so
        // both fields arrive in one output.
        return when (manager) {
            "yarn", "bun" -> listOf(NpmCommand.INFO to listOf(name, field, "--json"))
            else -> listOf(NpmCommand.VIEW to listOf(name, field) + if (readme) listOf("repository", "--json") else listOf("--json"))
        }
    }

    internal fun readLocal(roots: List<Path>): PackageReadme {
        for (root in roots) {
            if (!Files.isDirectory(root)) continue
            // Lists only the top level of each root and matches names case-insensitively; a root
            // with no match is skipped.
            val file = Files.list(root).use { files ->
                files.filter {
                    Files.isRegularFile(it) && it.fileName.toString().lowercase(java.util.Locale.ROOT) in README_NAMES
                }
                .sorted(compareBy { README_NAMES.indexOf(it.fileName.toString().lowercase(java.util.Locale.ROOT)) })
                .findFirst()
                .orElse(null)
            } ?: continue
            val markdown = Files.newBufferedReader(file).use { reader ->
                // One character past the limit, so that content() can tell the file was cut off.
                val buffer = CharArray(MAX_README_CHARS + 1)
                var total = 0
                // A single read may return fewer characters than requested, so the loop keeps
                // reading until end of stream or until the buffer is full.
                while (total < buffer.size) {
                    val read = reader.read(buffer, total, buffer.size - total)
                    if (read < 0) break
                    total += read
                }
                String(buffer, 0, total)
            }
            // The README file's own URI becomes the base, so relative links resolve against its
            // directory.
            return content(markdown, file.toUri().toASCIIString())
        }
        return PackageReadme.Unavailable(BrilaVioBundle.message("consumer.readme.unavailable"))
    }

    fun parse(exitCode: Int, output: String): PackageReadme {
        if (exitCode != 0) return PackageReadme.Failure(BrilaVioBundle.message("consumer.readme.failed"))
        if (output.isBlank()) return PackageReadme.Unavailable(BrilaVioBundle.message("consumer.readme.unavailable"))
        // Tries the whole output as one JSON document first, then each line on its own, for
        // outputs that print one JSON value per line.
        val lines = sequence { yield(output); yieldAll(output.lineSequence()) }
        var parsedRawJson = false
        for (line in lines) {
            val root = runCatching { mapper.readTree(line) }.getOrNull() ?: continue
            parsedRawJson = true
            val markdown = parseReadme(root)
            if (markdown != null) return content(markdown, repositoryBaseFromOutput(line))
        }
        // JSON that parsed but held no README means Unavailable; output that was not JSON at all
        // means Failure.
        return if (parsedRawJson) PackageReadme.Unavailable(BrilaVioBundle.message("consumer.readme.unavailable"))
        else PackageReadme.Failure(BrilaVioBundle.message("consumer.readme.failed"))
    }

    private fun repositoryBaseFromOutput(output: String): String? {
        val lines = sequence { yield(output); yieldAll(output.lineSequence()) }
        for (line in lines) {
            val root = runCatching { mapper.readTree(line) }.getOrNull() ?: continue
            val repository = NpmPackageLinksService.repositoryFromOutput(line) ?: continue
            // Output wrapped as type "inspect" keeps its fields under data, so the directory is
            // read from there.
            val data = if (root.path("type").asText() == "inspect") root.path("data") else root
            val repositoryNode = if (data.has("repository")) data.path("repository") else data
            val directory = repositoryNode.path("directory").asText("")
            return repositoryBaseUri(repository, directory)
        }
        return null
    }

    internal fun repositoryBaseUri(repository: String?, directory: String = ""): String? {
        val source = repository ?: return null
        val uri = runCatching { java.net.URI(source) }.getOrNull() ?: return null
        val path = uri.rawPath.trim('/')
        val revision = uri.rawFragment ?: "HEAD"
        val rawBase = when (uri.host?.lowercase(java.util.Locale.ROOT)) {
            "github.com" -> "https://raw.githubusercontent.com/$path/$revision/"
            "bitbucket.org" -> "https://bitbucket.org/$path/raw/$revision/"
            "gitlab.com" -> "https://gitlab.com/$path/-/raw/$revision/"
            else -> return null
        }
        // An empty directory, or one with a ".." segment, is dropped, so the base stays at the
        // repository root.
        val relativeDirectory = directory.trim('/').takeIf { it.isNotEmpty() && it.split('/').none { part -> part == ".." } }
        // The URI constructor percent-encodes the path, so "packages/my pkg" becomes
        // "packages/my%20pkg/" appended to the raw base.
        return rawBase + relativeDirectory?.let { java.net.URI(null, null, "/$it/", null).rawPath.trimStart('/') }.orEmpty()
    }

    private fun content(markdown: String, baseUri: String? = null): PackageReadme {
        // This exact message text counts as having no README, the same as blank output.
        if (markdown.isBlank() || markdown.trim() == "ERROR: No README data found!") {
            return PackageReadme.Unavailable(BrilaVioBundle.message("consumer.readme.unavailable"))
        }

        return if (markdown.length > MAX_README_CHARS) {
            val truncationNotice = BrilaVioBundle.message("consumer.readme.truncated")
            // Text over the limit is cut to MAX_README_CHARS and the truncation notice is appended
            // after a blank line; readLocal reads one extra character so this branch can fire.
            PackageReadme.Content("${markdown.take(MAX_README_CHARS)}\n\n$truncationNotice", baseUri)
        } else {
            PackageReadme.Content(markdown, baseUri)
        }
    }

    /**
     * Each package-manager run is given a 30-second overall timeout and a 5-second output timeout,
     * with the registry environment added.
     */
    private fun execute(
        project: Project,
        projectInfo: CurrentProjectInfo,
        environment: Map<String, String>,
        command: Pair<NpmCommand, List<String>>,
    ): ProcessCommandRunner.Result =
        ProcessCommandRunner.runPackageManager(
            project,
            projectInfo.root,
            projectInfo.packageManager?.name,
            command.first,
            command.second,
            timeoutSeconds = 30,
            outputTimeoutSeconds = 5,
            environmentOverrides = environment,
        )

    /**
     * Accepts a bare JSON string, an "inspect" wrapper whose data is parsed recursively, or an
     * object with a textual readme field; anything else yields null.
     */
    private fun parseReadme(root: JsonNode): String? = when {
        root.isTextual -> root.asText()
        root.path("type").asText() == "inspect" -> parseReadme(root.path("data"))
        root.path("readme").isTextual -> root.path("readme").asText()
        else -> null
    }
}
