/*
 * Finds a source repository URL, and for packages on the public npm registry also a package page,
 * for an npm dependency. load tries several sources in order and stops at the first that yields a
 * repository. With no package name it reads local package.json files and then falls back to a
 * reference hint. With a name it fetches registry metadata over HTTP when the registry is public,
 * then runs the package manager's info or view command. Every source goes through repository and
 * normalizeRepository, which unwrap the JSON shapes and rewrite git, ssh, scp-style and shorthand
 * references into https URLs.
 */
package io.brilavio.services

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand
import com.intellij.openapi.project.Project
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.process.NodeProcessCommandResolver
import io.brilavio.services.actions.ProcessCommandRunner
import io.brilavio.services.actions.PublicationVersionTemplate
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.Locale
import kotlin.io.use

internal object NpmPackageLinksService {

    /**
     * A null name selects the local path in load. The version is used only when
     * PublicationVersionTemplate.isValid accepts it.
     */
    data class Request(
        val project: CurrentProjectInfo,
        val name: String?,
        val version: String? = null,
        val localRoots: List<Path> = emptyList(),
        val reference: String? = null
    )

    private val mapper = ObjectMapper()
    /**
     * Limit of 1,048,576 bytes for HTTP bodies and local package.json files. Callers read one byte
     * more, so a larger input is detected and treated as absent.
     */
    private const val MAX_METADATA_BYTES = 1024 * 1024

    fun load(project: Project, request: Request): PackageLinks {
        // Without a name, the first local root whose package.json has a repository wins. If none
        // does, the reference hint is normalized instead.
        val remoteName = request.name
            ?: return localLinks(request.localRoots).takeIf { it.repositoryUrl != null } ?: PackageLinks(
                repositoryUrl = hintedRepository(request.reference)
            )
        val info = request.project
        val manager = NodeProcessCommandResolver.packageManagerName(project, info.packageManager?.name)
        val managerVersion = info.packageManager?.version
        val registry = NpmRegistryResolver.resolve(
            info.root,
            remoteName,
            null,
            manager,
            managerVersion
        )
        // Only a blank or public registry gets the anonymous HTTP lookup. Any other registry skips
        // straight to the package manager command, which runs with that registry's execution
        // environment.
        val publicLinks = if (isPublicNpmRegistry(registry)) {
            anonymousLinks(remoteName, request.version)
        } else {
            PackageLinks()
        }
        // When the public metadata has no repository, the page URL is kept in publicLinks and the
        // command attempts below still run.
        if (publicLinks.repositoryUrl != null) return publicLinks

        val environment = NpmRegistryResolver.executionEnvironment(
            projectRoot = info.root,
            packageName = remoteName,
            packageManagerName = manager,
            packageManagerVersion = managerVersion,
            registry = registry
        )
        val spec = request.version
            ?.takeIf(PublicationVersionTemplate::isValid)
            ?.let { "$remoteName@$it" }
            ?: remoteName
        // For example, "1.22.19" gives 1 and "4.0.0" gives 4. For managers other than yarn the
        // value is always null.
        val yarnMajor = managerVersion?.takeIf { manager == "yarn" }?.substringBefore('.')?.toIntOrNull()
        val attempts: List<Pair<NpmCommand, List<String>>> = when {
            // Yarn 2 and later (or an unknown Yarn version): try the `npm info` subcommand first, then plain `info`.
            manager == "yarn" && (yarnMajor == null || yarnMajor >= 2) -> listOf(
                NpmCommand.NPM to listOf("info", spec, "--fields", "repository", "--json"),
                NpmCommand.INFO to listOf(spec, "repository", "--json")
            )

            // Yarn 1 and bun use info, while npm and every other manager use view.
            manager == "yarn" || manager == "bun" -> listOf(NpmCommand.INFO to listOf(spec, "repository", "--json"))
            else -> listOf(NpmCommand.VIEW to listOf(spec, "repository", "--json"))
        }
        // Each attempt has a 30-second timeout. The first attempt that is not
        // an unsupported command returns, even when it fails. In that case a non-zero exit code
        // gives a null repository.
        for ((command, arguments) in attempts) {
            val result = ProcessCommandRunner.runPackageManager(
                project = project,
                projectRoot = info.root,
                detectedManager = info.packageManager?.name,
                command = command,
                arguments = arguments,
                timeoutSeconds = 30,
                outputTimeoutSeconds = 5,
                environmentOverrides = environment
            )
            if (NpmPublicationStatusService.isUnsupportedCommand(result.output)) continue
            return publicLinks.copy(
                repositoryUrl = result.takeIf { it.exitCode == 0 }?.output?.let(::repositoryFromOutput)
            )
        }
        // Reached only when every attempt reported an unsupported command.
        return publicLinks
    }

    /**
     * A null or blank registry counts as public and an unparseable URI does not. Hosts are
     * compared in lowercase with the scheme limited to http or https.
     */
    internal fun isPublicNpmRegistry(registry: String?): Boolean {
        if (registry.isNullOrBlank()) return true
        val uri = runCatching { URI(registry) }.getOrNull() ?: return false
        return uri.scheme in setOf("https", "http") &&
                uri.host?.lowercase(Locale.ROOT) in setOf("registry.npmjs.org", "registry.yarnpkg.com")
    }

    private fun anonymousLinks(name: String, version: String?): PackageLinks {
        if (!validName(name)) return PackageLinks()
        val selector = version?.takeIf(PublicationVersionTemplate::isValid) ?: "latest"
        val target = URI("https://registry.npmjs.org/${encodeSegment(name)}/${encodeSegment(selector)}")
        return try {
            HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build()
                .use { client ->
                    val response = client.send(
                        HttpRequest.newBuilder(target)
                            .timeout(Duration.ofSeconds(10))
                            .header("Accept", "application/json")
                            .GET()
                            .build(),
                        HttpResponse.BodyHandlers.ofInputStream()
                    )
                    // The status check sits inside use so the body stream is closed on every early
                    // return.
                    response.body().use { stream ->
                        if (response.statusCode() != 200) return PackageLinks()
                        // Read one byte past the limit to detect oversized metadata.
                        val bytes = stream.readNBytes(MAX_METADATA_BYTES + 1)
                        if (bytes.size > MAX_METADATA_BYTES) return PackageLinks()
                        publicLinks(name, response.statusCode(), String(bytes, StandardCharsets.UTF_8))
                    }
                }
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            throw error
        } catch (e: Exception) {
            PackageLinks()
        }
    }

    internal fun publicLinks(name: String, status: Int, output: String): PackageLinks {
        if (status != 200 || !validName(name)) return PackageLinks()
        val json = runCatching { mapper.readTree(output) }.getOrNull() ?: return PackageLinks()
        // The metadata is accepted only when its name field equals the requested name exactly and
        // private is not true.
        if (json.path("name").asText() != name || json.path("private").asBoolean(false)) return PackageLinks()
        return PackageLinks("https://www.npmjs.com/package/$name", repository(json.path("repository")))
    }

    /**
     * The whole output is parsed as one JSON document first, then each line separately. This
     * covers output printed as a single document or as one document per line. The lazy sequence
     * stops at the first repository found.
     */
    internal fun repositoryFromOutput(output: String): String? = sequenceOf(output)
        .plus(output.lineSequence())
        .mapNotNull { runCatching { mapper.readTree(it) }.getOrNull() }
        .mapNotNull(::repository)
        .firstOrNull()

    private fun repository(node: JsonNode): String? = when {
        node.isTextual -> normalizeRepository(node.asText())
        node.path("type").asText(null) == "inspect" -> repository(node.path("data"))
        node.has("repository") -> repository(node.path("repository"))
        node.path("url").isTextual -> normalizeRepository(node.path("url").asText())
        else -> null
    }

    internal fun normalizeRepository(value: String): String? {
        val trimmed = value.trim().removePrefix("git+")
        val shorthand = Regex("""^(?:(github|gitlab|bitbucket):)?([A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+)$""")
            .matchEntire(trimmed)
        val withProtocol = if (shorthand != null) {
            val host = when (shorthand.groupValues[1]) {
                "gitlab" -> "gitlab.com"
                "bitbucket" -> "bitbucket.org"
                else -> "github.com"
            }
            "https://$host/${shorthand.groupValues[2]}"
        } else {
            Regex("""^[^/@:]+@([^/:]+):(.+)$""").matchEntire(trimmed)
                ?.let { "https://${it.groupValues[1]}/${it.groupValues[2]}" }
                ?: trimmed
        }
        val uri = runCatching { URI(withProtocol) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        val normalizedScheme = when (scheme) {
            "git", "ssh" -> "https"
            "http", "https" -> scheme
            else -> return null
        }
        val host = uri.host ?: return null
        // Removes a trailing ".git" or ".git/" in any case. A blank path or a bare "/" means no
        // usable repository.
        val path = uri.path
            ?.replace(Regex("""\.git/?$""", RegexOption.IGNORE_CASE), "")
            ?.takeIf(String::isNotBlank) ?: return null
        if (path == "/") return null
        // For git and ssh the original port is dropped because it belonged to the old protocol.
        // http and https keep theirs.
        val port = if (scheme == "git" || scheme == "ssh") -1 else uri.port
        return runCatching {
            // The query and user info are discarded, but the fragment is kept.
            URI(normalizedScheme, null, host, port, path, null, uri.fragment).toASCIIString()
        }.getOrNull()
    }

    internal fun hintedRepository(reference: String?): String? {
        // The "#" suffix is cut before testing. Only values shaped like git references are
        // normalized, so a range such as "^1.2.0" returns null.
        val target = reference?.substringBefore('#')?.takeIf { value ->
            value.startsWith("git+") ||
                    value.startsWith("git://") ||
                    value.startsWith("ssh://") ||
                    value.startsWith("git@") ||
                    value.startsWith("github:") ||
                    value.startsWith("gitlab:") ||
                    value.startsWith("bitbucket:") ||
                    value.endsWith(".git") ||
                    Regex("""^[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+$""").matches(value)
        } ?: return null
        return normalizeRepository(target)
    }

    /**
     * Roots that cannot be read, exceed the limit or fail to parse are skipped. The first root
     * with a repository wins.
     */
    private fun localLinks(roots: List<Path>): PackageLinks {
        roots.forEach { root ->
            val output = runCatching {
                Files.newInputStream(root.resolve("package.json")).use { it.readNBytes(MAX_METADATA_BYTES + 1) }
            }.getOrNull() ?: return@forEach
            if (output.size > MAX_METADATA_BYTES) return@forEach
            val json = runCatching { mapper.readTree(output) }.getOrNull() ?: return@forEach
            repository(json.path("repository"))?.let { return PackageLinks(repositoryUrl = it) }
        }
        return PackageLinks()
    }

    private fun validName(name: String): Boolean {
        // Names are limited to 214 characters with an optional "@scope/" prefix. A final segment
        // of "." or ".." is rejected.
        return name.length <= 214 &&
                Regex("""^(?:@[A-Za-z0-9_.~-]+/)?[A-Za-z0-9_.~-]+$""").matches(name) &&
                name.substringAfterLast('/') !in setOf(".", "..")
    }

    private fun encodeSegment(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)
}
