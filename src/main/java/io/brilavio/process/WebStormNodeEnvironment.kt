/*
 * Reads the project's Node.js interpreter and package manager settings from the IDE so external
 * commands can run with that runtime. Every public call catches exceptions and returns false or
 * null instead. Prepared commands carry the command line, the environment and
 * NodeRuntimeSource.WEBSTORM. Manager names come first from the package name or NpmUtil's package
 * checks, then from matching a lowercased path-like reference.
 */
package io.brilavio.process

import com.intellij.ide.util.PropertiesComponent
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType
import com.intellij.javascript.nodejs.npm.NpmManager
import com.intellij.javascript.nodejs.npm.NpmUtil
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand
import com.intellij.openapi.project.Project
import java.nio.file.Path

object WebStormNodeEnvironment {

    private val PACKAGE_MANAGERS = setOf("npm", "yarn", "pnpm", "bun")
    private const val PACKAGE_MANAGER_PROPERTY = "nodejs_package_manager_path"

    /**
     * True only when the interpreter reference is not the node-from-PATH reference; a failed
     * lookup counts as false.
     */
    fun hasExplicitInterpreter(project: Project): Boolean = runCatching {
        val reference = NodeJsInterpreterManager.getInstance(project).interpreterRef
        !NodeJsLocalInterpreterType.isNodeFromPathRef(reference)
    }.getOrDefault(false)

    /**
     * False for missing or non-local interpreters and for any failure.
     */
    fun hasLocalInterpreter(project: Project): Boolean = runCatching {
        val interpreter = NodeJsInterpreterManager.getInstance(project).interpreter
        NodeJsLocalInterpreter.tryCast(interpreter) != null
    }.getOrDefault(false)

    fun prepareCommand(
        project: Project,
        command: List<String>,
        environment: Map<String, String>,
    ): PreparedCommand? = runCatching {
        // runCatching is inline, so these returns leave prepareCommand itself; only a local
        // interpreter yields a command.
        val interpreter = NodeJsInterpreterManager.getInstance(project).interpreter ?: return null
        val localInterpreter = NodeJsLocalInterpreter.tryCast(interpreter) ?: return null
        // The caller's map is copied before the interpreter's directory is prepended to PATH, so
        // the input is not modified.
        val preparedEnvironment = environment.toMutableMap()
        NodeCommandLineUtil.prependNodeDirToPATH(preparedEnvironment, interpreter)
        // Only a leading "node", in any case, is replaced, e.g. [node, cli.js] becomes
        // [interpreter path, cli.js]; an empty command or any other command is passed through
        // unchanged and runs with the updated PATH.
        val preparedCommand = if (command.firstOrNull().equals("node", ignoreCase = true)) {
            listOf(localInterpreter.interpreterSystemDependentPath) + command.drop(1)
        } else {
            command
        }
        PreparedCommand(preparedCommand, preparedEnvironment, NodeRuntimeSource.WEBSTORM)
    }.getOrNull()

    fun preparePackageManagerCommand(
        project: Project,
        workingDirectory: Path,
        command: NpmCommand,
        arguments: List<String>,
        environmentOverrides: Map<String, String> = emptyMap(),
    ): PreparedCommand? = runCatching {
        val interpreter = NodeJsInterpreterManager.getInstance(project).interpreter ?: return null
        // Unlike prepareCommand, any interpreter kind is accepted; stderr is merged into stdout
        // and the overrides are added to the environment.
        val commandLine = NpmUtil.createNpmCommandLine(
            project,
            workingDirectory,
            interpreter,
            command,
            arguments,
        ).withRedirectErrorStream(true).withEnvironment(environmentOverrides)
        // createProcess starts the same command line object whose argument list and effective
        // environment are captured here.
        PreparedCommand(
            command = commandLine.getCommandLineList(null),
            environment = commandLine.effectiveEnvironment,
            source = NodeRuntimeSource.WEBSTORM,
            processStarter = { commandLine.createProcess() },
        )
    }.getOrNull()

    fun packageManagerName(project: Project): String? = runCatching {
        val service = NpmManager.getInstance(project)
        val interpreter = NodeJsInterpreterManager.getInstance(project).interpreter
        val nodePackage = service.getPackage(interpreter)
        // If the package gives no name, the lowercased package reference identifier is matched
        // against known manager paths.
        managerName(nodePackage?.name, nodePackage)
            ?: managerNameFromReference(service.packageRef.identifier.lowercase())
    }.getOrNull()

    fun packageManagerVersion(project: Project, expectedManager: String): String? = runCatching {
        val service = NpmManager.getInstance(project)
        val interpreter = NodeJsInterpreterManager.getInstance(project).interpreter
        val nodePackage = service.getPackage(interpreter) ?: return null
        // The version is returned only when the current package is the expected manager, compared
        // ignoring case.
        if (!expectedManager.equals(managerName(nodePackage.name, nodePackage), ignoreCase = true)) {
            return null
        }
        nodePackage.getVersion(project)?.rawVersion
    }.getOrNull()

    fun configuredPackageManagerName(project: Project): String? {
        // An absent or blank stored value returns null before the npm service is queried;
        // otherwise it is only the fallback after the package name.
        val configuredReference = PropertiesComponent.getInstance(project)
            .getValue(PACKAGE_MANAGER_PROPERTY)
            ?.takeIf(String::isNotBlank)
            ?: return null
        return runCatching {
            val service = NpmManager.getInstance(project)
            val interpreter = NodeJsInterpreterManager.getInstance(project).interpreter
            val nodePackage = service.getPackage(interpreter)
            managerName(nodePackage?.name, nodePackage)
                ?: managerNameFromReference(configuredReference.lowercase())
        }.getOrNull()
    }

    /**
     * The package name wins if it is one of the four managers, e.g. "PNPM" gives "pnpm"; otherwise
     * the type checks run in the order yarn, pnpm, bun.
     */
    private fun managerName(name: String?, nodePackage: NodePackage?): String? =
        name?.lowercase()?.takeIf(PACKAGE_MANAGERS::contains)
            ?: when {
                nodePackage == null -> null
                NpmUtil.isYarnAlikePackage(nodePackage) -> "yarn"
                NpmUtil.isPnpmPackage(nodePackage) -> "pnpm"
                NpmUtil.isBunPackage(nodePackage) -> "bun"
                else -> null
            }

    /**
     * Managers are tried in the order npm, yarn, pnpm, bun against a bare name or a path suffix,
     * e.g. "/usr/lib/node_modules/yarn/bin/yarn.js" ends with "/yarn.js" and gives "yarn".
     */
    private fun managerNameFromReference(reference: String): String? =
        PACKAGE_MANAGERS.firstOrNull { manager ->
            reference == manager ||
                reference.endsWith("/$manager") ||
                reference.endsWith("\\$manager") ||
                reference.endsWith("/$manager.js") ||
                reference.endsWith("/$manager.cjs") ||
                reference.endsWith("\\$manager.cmd") ||
                reference.endsWith("\\$manager.exe")
        }
}
