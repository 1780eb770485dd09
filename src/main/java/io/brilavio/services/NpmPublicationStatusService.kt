/*
 * Checks whether one exact version of a package is on the registry by running the project's
 * package manager and reading its output. `check` builds the environment once, then tries each
 * registry command in order. It stops at the first command whose output does not say the command
 * is unknown, and that output decides the result. `classify` turns an exit code and output into a
 * `Status`, reading JSON version lists on success and not-found text on failure.
 */
package io.brilavio.services

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand
import com.intellij.openapi.project.Project
import io.brilavio.process.NodeProcessCommandResolver
import io.brilavio.services.actions.ProcessCommandRunner
import java.nio.file.Path

object NpmPublicationStatusService {

    private val JSON = ObjectMapper()
    /**
     * Matches a full three-part version with optional pre-release and build parts, so
     * "1.2.3-beta.1+b5" passes and "1.2" fails.
     */
    private val VERSION_PATTERN = Regex("""^\d+\.\d+\.\d+(?:-[0-9A-Za-z.-]+)?(?:\+[0-9A-Za-z.-]+)?$""")
    /**
     * Read only after a non-zero exit, matched as case-insensitive substrings.
     */
    private val NOT_FOUND_MARKERS = listOf(
        "E404",
        "404 Not Found",
        "404 (Not Found)",
        "is not in this registry",
        "Package not found",
        "YN0016",
        "ERR_PNPM_FETCH_404"
    )
    /**
     * Output containing any of these means the tool lacks the subcommand, so `check` tries the
     * next command.
     */
    private val UNSUPPORTED_COMMAND_MARKERS = listOf(
        "Command \"view\" not found",
        "Command \"info\" not found",
        "Command \"npm\" not found",
        "Unknown Syntax Error: Command not found",
        "Unknown command"
    )

    enum class Status {
        PUBLISHED,
        NOT_PUBLISHED,
        UNKNOWN
    }

    private const val CHECK_TIMEOUT_SECONDS = 30L
    private const val OUTPUT_TIMEOUT_SECONDS = 5L

    fun check(
        project: Project,
        projectRoot: Path,
        packageManager: String?,
        packageManagerVersion: String?,
        packageName: String,
        version: String,
        registry: String? = null
    ): CheckResult {
        // Blank input returns UNKNOWN without running any process.
        if (packageName.isBlank() || version.isBlank()) return CheckResult(Status.UNKNOWN)

        val manager = NodeProcessCommandResolver.packageManagerName(project, packageManager)
        val diagnostics = mutableListOf<String>()
        val environment = NpmRegistryResolver.executionEnvironment(
            projectRoot,
            packageName,
            manager,
            packageManagerVersion,
            registry
        )

        registryCommands(manager, packageManagerVersion, packageName).forEach { command ->
            val result = ProcessCommandRunner.runPackageManager(
                project,
                projectRoot,
                packageManager,
                command.command,
                command.arguments,
                timeoutSeconds = CHECK_TIMEOUT_SECONDS,
                outputTimeoutSeconds = OUTPUT_TIMEOUT_SECONDS,
                environmentOverrides = environment
            )
            // The first supported command's result is final, even if it failed, and later commands
            // never run.
            if (!isUnsupportedCommand(result.output)) {
                return classifyResult(result.exitCode, result.output, version)
            }
            diagnostics += result.output
        }
        // Reached only when every command was unsupported; their outputs are joined for diagnosis.
        return CheckResult(Status.UNKNOWN, diagnostics.joinToString("\n\n"))
    }

    internal fun registryCommands(
        packageManager: String,
        packageManagerVersion: String?,
        packageName: String
    ): List<RegistryCommand> = when (packageManager) {
        "bun" -> listOf(RegistryCommand(NpmCommand.INFO, listOf(packageName, "versions", "--json")))
        "yarn" -> {
            val classic = RegistryCommand(NpmCommand.INFO, listOf(packageName, "versions", "--json"))
            val berry = RegistryCommand(
                NpmCommand.NPM,
                listOf("info", packageName, "--fields", "versions", "--json")
            )
            // Major version is the text before the first dot, so "1.22.19" gives 1 and puts the
            // INFO form first; a missing or unparsable version puts the NPM form first.
            val major = packageManagerVersion?.substringBefore('.')?.toIntOrNull()
            if (major != null && major < 2) listOf(classic, berry) else listOf(berry, classic)
        }
        else -> listOf(RegistryCommand(NpmCommand.VIEW, listOf(packageName, "versions", "--json")))
    }

    internal fun isUnsupportedCommand(output: String): Boolean =
        UNSUPPORTED_COMMAND_MARKERS.any { output.contains(it, ignoreCase = true) }

    internal fun classifyResult(exitCode: Int, output: String, expectedVersion: String): CheckResult {
        val status = classify(exitCode, output, expectedVersion)
        // Raw output is kept only for UNKNOWN, where it explains why no decision was made.
        return CheckResult(status, if (status == Status.UNKNOWN) output else "")
    }

    internal fun classify(exitCode: Int, output: String, expectedVersion: String): Status {
        if (exitCode == 0) {
            // Exit 0 with no readable version list is UNKNOWN rather than NOT_PUBLISHED.
            val versions = reportedVersions(output) ?: return Status.UNKNOWN
            return if (expectedVersion in versions) Status.PUBLISHED else Status.NOT_PUBLISHED
        }
        // Any other failure without a not-found marker stays UNKNOWN.
        if (NOT_FOUND_MARKERS.any { output.contains(it, ignoreCase = true) }) {
            return Status.NOT_PUBLISHED
        }
        return Status.UNKNOWN
    }

    private fun reportedVersions(output: String): Set<String>? {
        // The whole output is tried first, then the output from each later line on, so
        // line-by-line JSON and a JSON list after warning lines still parse; the first candidate
        // that gives a valid list wins.
        val candidates = sequenceOf(output) + Regex("\n").findAll(output).map { output.substring(it.range.last + 1) }
        return candidates.mapNotNull { candidate ->
            runCatching { JSON.readTree(candidate) }.getOrNull()?.reportedVersionsInventory()
        }.firstOrNull()
    }

    private fun JsonNode.reportedVersionsInventory(): Set<String>? {
        val inventory = when {
            // A bare string counts as a one-version list, so "1.0.0" gives {"1.0.0"}.
            isTextual || isArray -> this
            path("versions").isArray -> path("versions")
            path("type").asText() == "inspect" && path("data").isArray -> path("data")
            else -> return null
        }
        val versions = when {
            inventory.isTextual -> listOf(inventory)
            inventory.isArray -> inventory.toList()
            else -> return null
        }
        // One non-string or malformed entry rejects the whole node, and the next candidate is
        // tried.
        if (versions.any { !it.isTextual || !VERSION_PATTERN.matches(it.asText()) }) return null
        // The linked set keeps the reported order and drops duplicates.
        return versions.mapTo(linkedSetOf()) { it.asText() }
    }

    data class CheckResult(val status: Status, val diagnostic: String = "")

    data class RegistryCommand(
        val command: NpmCommand,
        val arguments: List<String>
    )
}
