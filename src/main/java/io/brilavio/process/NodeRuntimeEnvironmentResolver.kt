/*
 * Decides how to launch a Node command so it runs under the version manager that the project's
 * configuration selects, wrapping the command in that manager's invocation. It walks up from the
 * working directory to the nearest folder holding `.git`, and the first folder with a recognised
 * configuration file fixes the version file and the candidate managers. The manager that already
 * supplies `node` on the path goes first when that configuration supports it, followed by the
 * configuration's preferred order. The first manager whose executable or script can be found wraps
 * the command. Otherwise the command and environment come back unchanged.
 */
package io.brilavio.process

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.util.EnvironmentUtil
import java.nio.file.Files
import java.nio.file.Path

/**
 * Runs Node commands through the version manager that the project's configuration files select.
 *
 * Supports `nvm`, `fnm`, Mise, Volta, asdf, and nodenv. `nvm` is a shell function, so it is
 * sourced in a shell instead of being executed directly.
 */
object NodeRuntimeEnvironmentResolver {
    /**
     * Returns [command] prefixed with the invocation of the version manager configured for
     * [workingDirectory]. If resolution fails, the command is returned unchanged.
     */
    fun prepare(
        command: List<String>,
        workingDirectory: Path,
        environment: Map<String, String> = EnvironmentUtil.getEnvironmentMap(),
    ) = runCatching {
        // Any exception thrown while resolving, such as a malformed path, is turned into the
        // original command and environment, so callers always get something they can run.
        prepare(command, workingDirectory, environment, userHome(environment))
    }.getOrElse { PreparedCommand(command, environment) }

    internal fun prepare(
        command: List<String>,
        workingDirectory: Path,
        environment: Map<String, String>,
        userHome: Path?,
    ): PreparedCommand {
        // An empty command has nothing to wrap.
        if (command.isEmpty()) return PreparedCommand(command, environment)
        // Normalising first means the ancestor walk starts from a real absolute directory; when no
        // ancestor has a recognised configuration, the command is left alone.
        val configuration = configuration(ancestors(workingDirectory.toAbsolutePath().normalize())) ?: return PreparedCommand(command, environment)

        // Every wrapped command keeps the caller's environment and records which manager produced
        // it.
        fun external(
            manager: NodeRuntimeSource,
            prefix: List<String>,
        ) = PreparedCommand(prefix + command, environment, manager)

        val activeManager = activeManager(environment)
        // Example: for a project with `.nvmrc` whose `node` resolves under `~/.nvm`, the list is
        // NVM, FNM, NVM, MISE, and `distinct` reduces it to NVM, FNM, MISE. An active manager
        // outside the supported set, such as Volta in that project, is ignored.
        for (manager in buildList {
            if (activeManager != null && activeManager in configuration.supportedManagers) add(activeManager)
            addAll(configuration.preferredManagers)
        }.distinct()) {
            when (manager) {
                // Each branch returns as soon as its manager is found; an unavailable manager
                // falls through to the next candidate.
                NodeRuntimeSource.MISE ->
                    findExecutable("mise", environment, userHome, ".local/bin/mise")
                        ?.let { return external(manager, listOf(it, "exec", "--")) }
                NodeRuntimeSource.VOLTA ->
                    findExecutable("volta", environment, userHome, ".volta/bin/volta")
                        ?.let { return external(manager, listOf(it, "run")) }
                // fnm is given the version file path explicitly through `--using`, and it is
                // skipped when there is no version file.
                NodeRuntimeSource.FNM ->
                    findExecutable("fnm", environment, userHome, ".local/bin/fnm", ".local/share/fnm/fnm")
                        ?.let { fnm ->
                        configuration.versionFile?.let {
                            return external(manager, listOf(fnm, "exec", "--using=${it.toAbsolutePath().normalize()}"))
                        }
                    }
                // nvm is wrapped in a shell script with this argument layout:
                // `dependency-radar-nvm` becomes `$0` and the script path becomes `$1`. After
                // `shift`, `"$@"` holds the version followed by the appended command, giving for
                // example `nvm exec --silent v20 npm ls`.
                NodeRuntimeSource.NVM -> {
                    // `continue` moves on to the next candidate when the script, the version file
                    // or a non-blank version is missing.
                    val nvm = findNvmScript(environment, userHome) ?: continue
                    val versionFile = configuration.versionFile ?: continue
                    val version = readVersion(versionFile) ?: continue
                    val shellPath = environment["SHELL"]
                    // `SHELL` is used only when it is non-blank and names an executable POSIX
                    // shell that can source nvm; an unparsable path counts as not executable, and
                    // `/bin/sh` is the fallback, e.g. for fish.
                    val shell =
                        shellPath
                            ?.takeIf { it.isNotBlank() && runCatching { Path.of(it).let { path -> Files.isExecutable(path) && path.fileName.toString() in POSIX_SHELLS } }.getOrDefault(false) }
                            .orEmpty()
                            .ifBlank { "/bin/sh" }
                    // The script path and version are passed as positional arguments, not spliced into the script.
                    return external(
                        manager,
                        listOf(
                            shell,
                            "-c",
                            ". \"\$1\"; shift; nvm exec --silent \"\$@\"",
                            "dependency-radar-nvm",
                            nvm.toString(),
                            version,
                        ),
                    )
                }
                // asdf and nodenv read the version themselves, so only the tool path and `exec`
                // are prefixed.
                NodeRuntimeSource.ASDF ->
                    findExecutable("asdf", environment, userHome, ".asdf/bin/asdf")
                        ?.let { return external(manager, listOf(it, "exec")) }
                NodeRuntimeSource.NODENV ->
                    findExecutable("nodenv", environment, userHome, ".nodenv/bin/nodenv")
                        ?.let { return external(manager, listOf(it, "exec")) }
                else -> Unit
            }
        }
        // No candidate manager could be located.
        return PreparedCommand(command, environment)
    }

    /**
     * Inside each directory the checks run in a fixed order: Mise files, Volta in `package.json`,
     * `.tool-versions`, `.nvmrc`, `.node-version`. The nearest directory wins, and within it the
     * earliest match wins.
     */
    private fun configuration(roots: List<Path>): RuntimeConfiguration? {
        for (root in roots) {
            if (hasMiseNodeConfiguration(root.resolve("mise.toml")) ||
                hasMiseNodeConfiguration(root.resolve(".mise.toml"))
            ) {
                // Mise and Volta configurations carry no version file because those tools locate
                // their own configuration.
                return RuntimeConfiguration(null, setOf(NodeRuntimeSource.MISE), listOf(NodeRuntimeSource.MISE))
            }
            if (hasVoltaConfiguration(root.resolve("package.json"))) {
                return RuntimeConfiguration(null, setOf(NodeRuntimeSource.VOLTA), listOf(NodeRuntimeSource.VOLTA))
            }
            val asdfFile = root.resolve(".tool-versions")
            if (hasNodeToolVersion(asdfFile)) {
                return RuntimeConfiguration(
                    asdfFile,
                    setOf(NodeRuntimeSource.MISE, NodeRuntimeSource.ASDF),
                    listOf(NodeRuntimeSource.MISE, NodeRuntimeSource.ASDF),
                )
            }
            val nvmrc = root.resolve(".nvmrc")
            if (Files.isRegularFile(nvmrc)) {
                return RuntimeConfiguration(
                    nvmrc,
                    setOf(NodeRuntimeSource.FNM, NodeRuntimeSource.NVM, NodeRuntimeSource.MISE),
                    listOf(NodeRuntimeSource.FNM, NodeRuntimeSource.NVM, NodeRuntimeSource.MISE),
                )
            }
            val nodeVersion = root.resolve(".node-version")
            if (Files.isRegularFile(nodeVersion)) {
                return RuntimeConfiguration(
                    nodeVersion,
                    setOf(
                        NodeRuntimeSource.FNM,
                        NodeRuntimeSource.MISE,
                        NodeRuntimeSource.NODENV,
                        NodeRuntimeSource.ASDF,
                    ),
                    listOf(NodeRuntimeSource.FNM, NodeRuntimeSource.MISE, NodeRuntimeSource.NODENV, NodeRuntimeSource.ASDF),
                )
            }
        }
        return null
    }

    /**
     * The resolved `node` path is lowercased and matched against both separator styles. "fnm" is
     * matched anywhere in the path and is checked first, so it takes precedence over the other
     * markers.
     */
    private fun activeManager(environment: Map<String, String>): NodeRuntimeSource? {
        val node = ExecutableResolver.resolve(listOf("node"), environment).firstOrNull()?.lowercase() ?: return null
        return when {
            node.contains("fnm") -> NodeRuntimeSource.FNM
            "/.nvm/" in node || "\\.nvm\\" in node -> NodeRuntimeSource.NVM
            "/mise/" in node || "\\mise\\" in node -> NodeRuntimeSource.MISE
            "/.volta/" in node || "\\.volta\\" in node -> NodeRuntimeSource.VOLTA
            "/.asdf/" in node || "\\.asdf\\" in node -> NodeRuntimeSource.ASDF
            "/.nodenv/" in node || "\\.nodenv\\" in node -> NodeRuntimeSource.NODENV
            else -> null
        }
    }

    /**
     * A path lookup that returns the bare name is treated as not found. The home-relative
     * candidates are then tried in the given order, followed by `/opt/homebrew/bin` and
     * `/usr/local/bin`.
     */
    private fun findExecutable(
        name: String,
        environment: Map<String, String>,
        userHome: Path?,
        vararg homeRelativeCandidates: String,
    ): String? {
        ExecutableResolver.resolve(listOf(name), environment).firstOrNull()?.takeIf { it != name }?.let { return it }
        return buildList {
            if (userHome != null) homeRelativeCandidates.forEach { add(userHome.resolve(it)) }
            add(Path.of("/opt/homebrew/bin", name))
            add(Path.of("/usr/local/bin", name))
        }.firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }?.toString()
    }

    /**
     * `NVM_DIR` is tried before `~/.nvm`, and an unparsable `NVM_DIR` is skipped.
     */
    private fun findNvmScript(
        environment: Map<String, String>,
        userHome: Path?,
    ) = buildList {
        environment["NVM_DIR"]?.takeIf(String::isNotBlank)?.let {
            runCatching { Path.of(it).resolve("nvm.sh") }.getOrNull()?.let(::add)
        }
        if (userHome != null) add(userHome.resolve(".nvm/nvm.sh"))
    }.firstOrNull { Files.isRegularFile(it) }

    /**
     * The version is the first non-blank line, trimmed; for example, a file with an empty line and
     * then "  v18.17.0 " yields "v18.17.0". An unreadable file yields null.
     */
    private fun readVersion(path: Path) =
        runCatching {
            Files
                .readAllLines(path)
                .firstOrNull { it.isNotBlank() }
                ?.trim()
        }.getOrNull()?.takeIf(String::isNotBlank)

    /**
     * A comment is removed and the first whitespace-separated token is compared, so "nodejs
     * 20.11.0 # lts" matches. An unreadable file counts as false.
     */
    private fun hasNodeToolVersion(path: Path) =
        runCatching {
            Files.readAllLines(path).any { line ->
                line
                    .substringBefore('#')
                    .trim()
                    .split(WHITESPACE, limit = 2)
                    .firstOrNull() in NODE_TOOL_NAMES
            }
        }.getOrDefault(false)

    /**
     * The `volta` key must hold an object, and any read or parse failure counts as false.
     */
    private fun hasVoltaConfiguration(path: Path) =
        runCatching {
            JSON.readTree(path.toFile()).path("volta").isObject
        }.getOrDefault(false)

    /**
     * This is a line-by-line TOML scan rather than a full parse. `section` tracks the latest
     * header, and `any` stops at the first match.
     */
    private fun hasMiseNodeConfiguration(path: Path) =
        runCatching {
            var section = ""
            Files.readAllLines(path).any { rawLine ->
                val line = rawLine.substringBefore('#').trim()
                // A `[tools.node]` or `[tools.nodejs]` header matches by itself.
                if (line.startsWith('[') && line.endsWith(']')) {
                    section = line.removeSurrounding("[", "]").trim().lowercase()
                    section == "tools.node" || section == "tools.nodejs"
                } else {
                    // Lines without `=` give an empty key. Quotes are stripped, so `"node" = "20"`
                    // under `[tools]` matches, as does a dotted `tools.node = "20"` outside any
                    // section.
                    val key = line.substringBefore('=', "").trim().trim('"', '\'').lowercase()
                    section == "tools" && key in NODE_TOOL_NAMES || key == "tools.node" || key == "tools.nodejs"
                }
            }
        }.getOrDefault(false)

    /**
     * The start directory is included, and the walk stops at the first directory containing a
     * `.git` file or folder, or else at the filesystem root.
     */
    private fun ancestors(start: Path) =
        buildList {
            var current: Path? = start
            while (current != null) {
                add(current)
                if (Files.exists(current.resolve(".git"))) break
                current = current.parent
            }
        }

    /**
     * `HOME` is matched case-insensitively; a blank or unparsable value falls back to the
     * `user.home` property.
     */
    private fun userHome(environment: Map<String, String>): Path? {
        environment.entries.firstOrNull { it.key.equals("HOME", ignoreCase = true) }?.value
            ?.takeIf(String::isNotBlank)
            ?.let { raw -> runCatching { Path.of(raw) }.getOrNull()?.let { return it } }
        return System.getProperty("user.home")?.takeIf(String::isNotBlank)?.let(Path::of)
    }

    /**
     * `supportedManagers` decides whether the active manager may go first, and `preferredManagers`
     * gives the fallback order.
     */
    private data class RuntimeConfiguration(
        val versionFile: Path?,
        val supportedManagers: Set<NodeRuntimeSource>,
        val preferredManagers: List<NodeRuntimeSource>,
    )

    /**
     * A single mapper is shared by every Volta check.
     */
    private val JSON = ObjectMapper()

    private val WHITESPACE = Regex("\\s+")

    private val NODE_TOOL_NAMES = setOf("node", "nodejs")

    private val POSIX_SHELLS = setOf("sh", "bash", "zsh", "dash", "ksh")
}
