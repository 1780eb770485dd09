/*
 * Edits a Node project's package.json and runs package-manager commands for dependency matches
 * across open IDE projects, reporting results as IDE notifications and execution logs. Manifest
 * edits stream the JSON with Jackson and splice replacement string tokens into the original text
 * by character offset, so formatting and key order are kept. updatePackageForPublication validates
 * a manifest, rewrites dependency references and the package's own version, then writes it either
 * through the IDE document or with writeAtomically. Configured actions run either a built-in
 * install or an expanded command. Single runs notify per run; bulk runs suppress those
 * notifications and post one summary.
 */
package io.brilavio.services

import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.ide.impl.ProjectUtil
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.util.execution.ParametersListUtil
import io.brilavio.BrilaVioBundle
import io.brilavio.configuration.ActionPresetCatalog
import io.brilavio.model.ConfiguredActionState
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.DependencyKind
import io.brilavio.model.DependencyMatch
import io.brilavio.process.NodeProcessCommandResolver
import io.brilavio.services.actions.ActionCommandExpander
import io.brilavio.services.actions.ConsumerManifestDocumentEditor
import io.brilavio.services.actions.DependencyVersionUpdater
import io.brilavio.services.actions.InstallWorkspaceScope
import io.brilavio.services.actions.ParallelActionExecutor
import io.brilavio.services.actions.ProcessCommandRunner
import io.brilavio.services.actions.PublicationVersionTemplate
import io.brilavio.services.scanning.PackageManagerDetector
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Stateless apart from the shared Jackson mapper and detector, so every entry point can be called
 * independently of the others.
 */
object DependencyProjectActions {
    private const val NOTIFICATION_GROUP_ID = "Dependency Radar"
    private val mapper = jacksonObjectMapper()
    private val packageManagerDetector = PackageManagerDetector(mapper)
    /**
     * Limit for one process run, in seconds; PROCESS_OUTPUT_TIMEOUT_SECONDS is the extra grace
     * period passed to the runner for collecting output.
     */
    private const val PROCESS_TIMEOUT_SECONDS = 300L
    private const val PROCESS_OUTPUT_TIMEOUT_SECONDS = 5L
    /**
     * Upper bound on concurrent items in a bulk action when the action is marked parallel.
     */
    private const val MAX_PARALLEL_ACTIONS = 8

    /**
     * Returns success(true) only when at least one declaration of dependencyName changed and was
     * written, success(false) when nothing matched or every value already fit, and a failure for a
     * missing manifest or any parse or IO error.
     */
    fun setDependencyTargetVersion(
        projectRoot: Path,
        dependencyName: String,
        targetVersion: String,
    ): Result<Boolean> {
        val packageJsonPath = projectRoot.resolve("package.json")
        // A missing manifest is returned as a failure value rather than thrown, so callers always
        // get a Result.
        if (!Files.exists(packageJsonPath)) {
            return Result.failure(NoSuchFileException(packageJsonPath.toString()))
        }
        return runCatching {
            val original = Files.readString(packageJsonPath)
            val updated = updateDependencyVersions(original, dependencyName, targetVersion)
            // Skipping the write when the text is unchanged leaves the file's timestamp alone.
            if (updated == original) return@runCatching false
            writeAtomically(packageJsonPath, updated)
            true
        }
    }

    /**
     * Any require, check or validateUpdate failure, including one thrown on the UI thread, ends up
     * as Result.failure through the surrounding runCatching; the Boolean says whether the text
     * actually changed.
     */
    fun updatePackageForPublication(
        projectRoot: Path,
        expectedName: String,
        newVersion: String,
        dependencyVersions: Map<String, String>,
        ideProject: Project? = null,
        validateUpdate: (String, String) -> Unit = { _, _ -> },
    ): Result<Boolean> = runCatching {
        require(PublicationVersionTemplate.isValid(newVersion)) { "Invalid package version: $newVersion" }
        val path = projectRoot.resolve("package.json")
        var changed = false
        // With an IDE project the edit goes through the editor document, so unsaved in-editor
        // changes are the input and the IDE sees the new text; without one the file on disk is
        // read and replaced directly.
        if (ideProject != null) {
            val update = Runnable {
                check(
                    ConsumerManifestDocumentEditor.update(ideProject, path) { original ->
                        IdeNpmIntegration.ensureSavedDependencies(projectRoot)
                        transformPublicationManifest(
                            expectedName,
                            dependencyVersions,
                            newVersion,
                            path,
                            validateUpdate,
                            original,
                        ).also { changed = it != original }
                    }
                ) { "Cannot write publication manifest: $path" }
            }
            val app = ApplicationManager.getApplication()
            // Document edits must happen on the dispatch thread; invokeAndWait blocks the caller
            // so changed is set before it is returned below.
            if (app.isDispatchThread) update.run() else app.invokeAndWait(update)
        } else {
            IdeNpmIntegration.ensureSavedDependencies(projectRoot)
            val original = Files.readString(path)
            val updated = transformPublicationManifest(
                expectedName,
                dependencyVersions,
                newVersion,
                path,
                validateUpdate,
                original,
            )
            // Same rule as the IDE branch: write only when the transform produced different text.
            changed = updated != original
            if (changed) writeAtomically(path, updated)
        }
        changed
    }

    /**
     * Replaces only the top-level "version" string; a nested "version" key, such as one inside a
     * dependency section, is at depth 2 or more and is ignored.
     */
    private fun updateOwnVersion(content: String, newVersion: String): String {
        mapper.factory.createParser(content).use { parser ->
            var depth = 0
            while (true) {
                val token = parser.nextToken() ?: break
                when (token) {
                    JsonToken.START_OBJECT, JsonToken.START_ARRAY -> depth++
                    JsonToken.END_OBJECT, JsonToken.END_ARRAY -> depth--
                    JsonToken.VALUE_STRING -> {
                        if (depth == 1 && parser.currentName == "version") {
                            // Returns the same String instance when no change is needed, which
                            // lets callers detect "unchanged" by comparing text.
                            if (parser.text == newVersion) return content
                            // The token span runs from its first character to just past it,
                            // covering the quotes; the replacement is JSON-encoded so it brings
                            // its own quotes and escapes. For "version": "1.0.0" and 1.1.0 the
                            // span "\"1.0.0\"" becomes "\"1.1.0\"".
                            val start = parser.currentTokenLocation().charOffset.toInt()
                            val end = parser.currentLocation().charOffset.toInt()
                            return content.replaceRange(start, end, mapper.writeValueAsString(newVersion))
                        }
                    }

                    else -> Unit
                }
            }
        }
        // Also reached when version exists but is not a string, because only VALUE_STRING tokens
        // are checked.
        error("Package version is missing in package.json")
    }

    /**
     * Collects the dependencyName entries in every dependency section of the root object and
     * rewrites each one that DependencyVersionUpdater accepts; a null from the updater means the
     * reference form is not supported and the entry is left as it is.
     */
    private fun updateDependencyVersions(
        content: String,
        dependencyName: String,
        targetVersion: String,
    ): String {
        val dependencySections = DependencyKind.sections.keys
        data class Replacement(val start: Int, val end: Int, val value: String)

        val replacements = mutableListOf<Replacement>()
        var objectDepth = 0
        // Holds the depth of the section object being scanned, or null outside any section.
        var activeSectionDepth: Int? = null

        mapper.factory.createParser(content).use { parser ->
            while (true) {
                val token = parser.nextToken() ?: break
                when (token) {
                    JsonToken.START_OBJECT -> {
                        objectDepth++
                        if (objectDepth == 2 && parser.currentName in dependencySections) {
                            activeSectionDepth = objectDepth
                        }
                    }

                    JsonToken.END_OBJECT -> {
                        // Clearing on the section's own END_OBJECT stops matching for any later
                        // objects at the same depth.
                        if (activeSectionDepth == objectDepth) {
                            activeSectionDepth = null
                        }
                        objectDepth--
                    }

                    JsonToken.VALUE_STRING -> {
                        // Requiring equal depth skips strings in objects nested inside a section,
                        // and the field-name check matches only the exact dependency key.
                        if (activeSectionDepth == objectDepth && parser.currentName == dependencyName) {
                            val currentValue = parser.text
                            val updatedValue = DependencyVersionUpdater.update(currentValue, targetVersion)
                            // Duplicate keys in one section each produce their own replacement, so
                            // all occurrences are rewritten.
                            if (updatedValue != null && updatedValue != currentValue) {
                                val start = parser.currentTokenLocation().charOffset.toInt()
                                val end = parser.currentLocation().charOffset.toInt()
                                replacements += Replacement(start, end, mapper.writeValueAsString(updatedValue))
                            }
                        }
                    }

                    else -> Unit
                }
            }
        }

        // Applied back to front so earlier offsets stay valid.
        return replacements.asReversed().fold(content) { accumulator, replacement ->
            accumulator.replaceRange(replacement.start, replacement.end, replacement.value)
        }
    }

    /**
     * Both branches are deferred with invokeLater, so the call returns at once and the window work
     * runs later on the UI thread.
     */
    fun openOrFocusProject(targetPath: Path) {
        // Matches only when basePath is exactly the string form of targetPath; a path written
        // differently, such as unnormalized, opens the project instead of focusing it.
        val opened = ProjectManager.getInstance().openProjects.firstOrNull { it.basePath == targetPath.toString() }
        if (opened != null) {
            ApplicationManager.getApplication().invokeLater {
                WindowManager.getInstance().getFrame(opened)?.toFront()
            }
        } else {
            ApplicationManager.getApplication().invokeLater {
                ProjectUtil.openOrImport(targetPath)
            }
        }
    }

    /**
     * Public form that always shows a notification for the run's outcome.
     */
    fun executeConfiguredAction(
        ideProject: Project,
        item: DependencyMatch,
        dependencyName: String,
        action: ConfiguredActionState,
        arguments: Map<String, String> = emptyMap(),
        logSink: ((ActionExecutionLog) -> Unit)? = null,
        outputSink: ((String) -> Unit)? = null,
    ): Pair<Int, String> = executeConfiguredAction(
        ideProject = ideProject,
        item = item,
        dependencyName = dependencyName,
        action = action,
        arguments = arguments,
        notify = true,
        outputSink = outputSink,
        logSink = logSink,
    )

    /**
     * Returns the exit code and the reported output, the same pair passed to notifications and the
     * log.
     */
    private fun executeConfiguredAction(
        ideProject: Project,
        item: DependencyMatch,
        dependencyName: String,
        action: ConfiguredActionState,
        arguments: Map<String, String>,
        notify: Boolean,
        logSink: ((ActionExecutionLog) -> Unit)? = null,
        outputSink: ((String) -> Unit)? = null,
    ): Pair<Int, String> {
        // The built-in install ignores action.command and arguments and runs the detected package
        // manager instead.
        val execution = if (action.builtInId == ActionPresetCatalog.INSTALL_DEPENDENCIES_ID) {
            installDependencies(ideProject, item.projectPath, outputSink)
        } else {
            val command = ActionCommandExpander.expand(action.command, item, dependencyName, arguments)
            CommandExecution(
                ParametersListUtil.join(command),
                ProcessCommandRunner.run(
                    item.projectPath,
                    command,
                    PROCESS_TIMEOUT_SECONDS,
                    PROCESS_OUTPUT_TIMEOUT_SECONDS,
                    outputSink,
                ),
            )
        }
        val commandText = execution.commandText
        val result = execution.result
        // A blank action name falls back to a generic label for the success title and log, and to
        // the command text for the failure title.
        val actionName = action.name.ifBlank { BrilaVioBundle.message("table.action.actions") }
        val displayedCommand =
            action.name.ifBlank { commandText }
        val resultPair = reportProcessResult(
            ideProject = ideProject,
            processResult = result,
            successTitle = actionName,
            failureTitle = BrilaVioBundle.message("notification.action.failed", displayedCommand),
            notify = notify,
        )
        // The log is written whether or not a notification was shown, so bulk runs still record
        // each item.
        logSink?.invoke(
            ActionExecutionLog(actionName, item.projectName, item.projectPath, commandText, resultPair.first, resultPair.second)
        )
        return resultPair
    }

    /**
     * Installs for the current project outside the configured-action flow, with no notification,
     * and returns the log entry for the caller to show.
     */
    internal fun installProjectDependencies(
        ideProject: Project,
        current: CurrentProjectInfo,
        mode: InstallMode = InstallMode.NORMAL,
        saveDocuments: Boolean = true,
        outputSink: (String) -> Unit,
    ): ActionExecutionLog {
        val execution = installDependencies(
            ideProject = ideProject,
            projectRoot = current.root,
            outputSink = outputSink,
            mode = mode,
            saveDocuments = saveDocuments,
        )
        return ActionExecutionLog(
            actionName = BrilaVioBundle.message(
                if (mode == InstallMode.CLEAN) "toolbar.install.clean" else "toolbar.install",
            ),
            projectName = current.name,
            projectPath = current.root,
            command = execution.commandText,
            exitCode = execution.result.exitCode,
            output = execution.result.output,
        )
    }

    /**
     * Runs the package manager's install at the workspace root that holds projectRoot, which may
     * be an ancestor of it.
     */
    private fun installDependencies(
        ideProject: Project,
        projectRoot: Path,
        outputSink: ((String) -> Unit)?,
        mode: InstallMode = InstallMode.NORMAL,
        saveDocuments: Boolean = true,
    ): CommandExecution {
        // Saving first makes the install read the manifests as edited in the IDE; the workspace
        // root is saved too when it differs from the project root.
        if (saveDocuments) IdeNpmIntegration.saveDependencies(projectRoot)
        val installRoot = InstallWorkspaceScope.root(projectRoot)
        if (saveDocuments && installRoot != projectRoot.toAbsolutePath().normalize()) {
            IdeNpmIntegration.saveDependencies(installRoot)
        }
        // The IDE project chosen here supplies any package-manager setting used below.
        val executionProject = projectForPath(ideProject, installRoot)
        val detection = packageManagerDetector.detectDetailed(installRoot)
        // When several lockfiles conflict and the IDE has no explicit manager configured, nothing
        // is run; a result with exit code -1 and a message listing the lockfiles is returned
        // instead.
        if (detection.conflictingLockfiles.isNotEmpty() &&
            !NodeProcessCommandResolver.hasExplicitPackageManager(executionProject)
        ) {
            val command = BrilaVioBundle.message("package.manager.unavailable")
            return CommandExecution(
                command,
                ProcessCommandRunner.Result(
                    -1,
                    BrilaVioBundle.message(
                        "package.manager.ambiguous",
                        detection.conflictingLockfiles.joinToString(", "),
                    ),
                ),
            )
        }
        val detectedManager = detection.packageManager?.name
        val manager = NodeProcessCommandResolver.packageManagerName(executionProject, detectedManager)
        // Yarn counts as version 2 or later when the detected version's major part is at least 2,
        // e.g. "3.6.1" gives 3, or when .yarnrc.yml or .pnp.cjs exists at the install root; an
        // unparsable version alone counts as older.
        val modernYarn = manager == "yarn" && (
            (detection.packageManager?.version?.substringBefore('.')?.toIntOrNull()?.let { it >= 2 } ?: false) ||
                Files.exists(installRoot.resolve(".yarnrc.yml")) ||
                Files.exists(installRoot.resolve(".pnp.cjs"))
            )
        // Only a clean install of that Yarn gets --check-cache; every other case runs install with
        // no extra arguments.
        val arguments = if (mode == InstallMode.CLEAN && modernYarn) listOf("--check-cache") else emptyList()
        val cleanPaths = if (mode == InstallMode.CLEAN) {
            InstallWorkspaceScope.cleanPaths(installRoot, modernYarn)
        } else {
            emptyList()
        }
        // This text is only for display and logs; the process itself is built by runPackageManager
        // from the requested manager and arguments below.
        val commandText = ParametersListUtil.join(
            listOf(manager, NpmCommand.INSTALL.getCliOption(manager == "yarn")) + arguments,
        )
        return CommandExecution(
            commandText,
            ProcessCommandRunner.runPackageManager(
                project = executionProject,
                projectRoot = installRoot,
                detectedManager = detectedManager,
                command = NpmCommand.INSTALL,
                arguments = arguments,
                timeoutSeconds = PROCESS_TIMEOUT_SECONDS,
                outputTimeoutSeconds = PROCESS_OUTPUT_TIMEOUT_SECONDS,
                outputSink = outputSink,
                cleanPaths = cleanPaths,
            ),
        )
    }

    /**
     * Picks the open, undisposed project whose base path is the deepest ancestor of projectRoot,
     * e.g. with /w and /w/app open, /w/app/pkg maps to /w/app because its base has more path
     * segments; with no match defaultProject is returned.
     */
    internal fun projectForPath(defaultProject: Project, projectRoot: Path): Project {
        val normalizedRoot = projectRoot.toAbsolutePath().normalize()
        return ProjectManager.getInstance().openProjects
            .asSequence()
            .filterNot(Project::isDisposed)
            .mapNotNull { candidate ->
                val basePath = candidate.basePath ?: return@mapNotNull null
                // A base path that cannot be parsed as a path drops that candidate instead of
                // failing the lookup.
                runCatching { Path.of(basePath).toAbsolutePath().normalize() }
                    .getOrNull()
                    ?.let { candidate to it }
            }
            .filter { (_, base) -> normalizedRoot.startsWith(base) }
            .maxByOrNull { (_, base) -> base.nameCount }
            ?.first
            ?: defaultProject
    }

    /**
     * Runs one configured action for every item with per-item notifications turned off, then posts
     * a single summary notification listing each failed project with its output.
     */
    fun executeBulkConfiguredAction(
        ideProject: Project,
        dependencyName: String,
        action: ConfiguredActionState,
        items: List<DependencyMatch>,
        arguments: Map<String, String> = emptyMap(),
        logSink: ((ActionExecutionLog) -> Unit)? = null,
        outputSink: ((DependencyMatch, String) -> Unit)? = null,
    ) {
        // Wraps outputSink so every output chunk is tagged with the item that produced it.
        val executeItem: (DependencyMatch) -> Pair<DependencyMatch, Pair<Int, String>> = { item ->
            item to executeConfiguredAction(
                ideProject = ideProject,
                item = item,
                dependencyName = dependencyName,
                action = action,
                arguments = arguments,
                notify = false,
                logSink = logSink,
                outputSink = { chunk -> outputSink?.invoke(item, chunk) },
            )
        }
        // A single item or a non-parallel action runs sequentially in list order.
        val results = if (action.parallel && items.size > 1) {
            ParallelActionExecutor.map(items, MAX_PARALLEL_ACTIONS, executeItem)
        } else {
            items.map(executeItem)
        }
        // Any non-zero exit code counts as a failure, including the -1 results produced without
        // running a process.
        val successCount = results.count { (_, result) -> result.first == 0 }
        val failed = results.filter { (_, result) -> result.first != 0 }
        val title = if (failed.isEmpty()) {
            BrilaVioBundle.message("notification.bulk.action.completed")
        } else {
            BrilaVioBundle.message("notification.bulk.action.partial")
        }
        val details = buildString {
            append(BrilaVioBundle.message("notification.bulk.action.summary", action.name, successCount, items.size))
            if (failed.isNotEmpty()) {
                append('\n')
                append(
                    failed.joinToString("\n") { (item, result) ->
                        "${item.projectName}: ${result.second.ifBlank { BrilaVioBundle.message("notification.unknown.error") }}"
                    }
                )
            }
        }
        // The summary is a warning when any item failed and information otherwise.
        notificationGroup()
            .createNotification(details, if (failed.isEmpty()) NotificationType.INFORMATION else NotificationType.WARNING)
            .setTitle(title)
            .notify(ideProject)
    }

    /**
     * Blank output becomes the generic unknown-error text only for exit code -1; other blank
     * outputs stay empty.
     */
    private fun reportProcessResult(
        ideProject: Project,
        processResult: ProcessCommandRunner.Result,
        successTitle: String,
        failureTitle: String,
        notify: Boolean,
    ): Pair<Int, String> {
        val result = processResult.exitCode to processResult.output.ifBlank {
            if (processResult.exitCode == -1) {
                BrilaVioBundle.message("notification.unknown.error")
            } else {
                ""
            }
        }
        val (code, output) = result
        val title = if (code == 0) successTitle else failureTitle
        val type = if (code == 0) NotificationType.INFORMATION else NotificationType.ERROR
        // The notification body joins title and output with a newline, leaving out whichever is
        // blank.
        if (notify) {
            notificationGroup()
                .createNotification(listOf(title, output).filter(String::isNotBlank).joinToString("\n"), type)
                .notify(ideProject)
        }
        return result
    }

    private fun notificationGroup(): NotificationGroup {
        return NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP_ID)
    }

    /**
     * The temporary file is created next to the target so the move stays within one directory and
     * can be atomic.
     */
    private fun writeAtomically(path: Path, content: String) {
        val temporaryFile = Files.createTempFile(path.parent, ".${path.fileName}.", ".tmp")
        try {
            Files.writeString(temporaryFile, content)
            // Copying permissions is best effort; the failure on file systems without POSIX
            // attributes is ignored.
            runCatching { Files.setPosixFilePermissions(temporaryFile, Files.getPosixFilePermissions(path)) }
            try {
                // Falls back to a plain replacing move when the file system cannot move
                // atomically.
                Files.move(temporaryFile, path, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporaryFile, path, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp file no longer exists, so this only removes
            // leftovers from a failed write or move.
            Files.deleteIfExists(temporaryFile)
        }
    }

    /**
     * One record per executed action, holding the shown command text, exit code and reported
     * output.
     */
    data class ActionExecutionLog(
        val actionName: String,
        val projectName: String,
        val projectPath: Path,
        val command: String,
        val exitCode: Int,
        val output: String,
    )

    /**
     * Pairs the command text shown to the user with the process result, which may be synthetic
     * when nothing was run.
     */
    private data class CommandExecution(
        val commandText: String,
        val result: ProcessCommandRunner.Result,
    )

    /**
     * CLEAN removes the workspace clean paths before installing, and for newer Yarn also adds
     * --check-cache.
     */
    enum class InstallMode { NORMAL, CLEAN }

    /**
     * Checks everything first and edits afterwards: the name must match, and each requested
     * dependency must be declared as a string in some section with only references the updater
     * accepts. Any violation throws before the text is changed.
     */
    private fun transformPublicationManifest(
        expectedName: String,
        dependencyVersions: Map<String, String>,
        newVersion: String,
        path: Path,
        validateUpdate: (String, String) -> Unit,
        original: String,
    ): String {
        val root = mapper.readTree(original)
        // A missing name reads as an empty string, so it fails unless expectedName is empty.
        require(root.path("name").asText() == expectedName) {
            "Package name changed in $path"
        }
        val sections = DependencyKind.sections.keys
        // Every section that declares the dependency is checked, so one unsupported reference
        // rejects the whole update.
        dependencyVersions.forEach { (name, version) ->
            val declarations = sections.mapNotNull { section ->
                root.path(section).path(name).takeIf { it.isTextual }?.asText()
            }
            require(declarations.isNotEmpty()) {
                "$expectedName does not declare $name in package.json"
            }
            require(
                declarations.all { DependencyVersionUpdater.update(it, version) != null },
            ) {
                "$expectedName has an unsupported reference to $name"
            }
        }
        // Each dependency is applied to the previous result, e.g. {a: 2.0.0, b: 3.0.0} rewrites a
        // first and then b in the already updated text.
        val withDependencyVersions = dependencyVersions.entries.fold(original) { accumulator, (name, version) ->
            updateDependencyVersions(accumulator, name, version)
        }
        // The own version is set last, after the dependency edits, and fails if the root has no
        // string version.
        val updated = updateOwnVersion(withDependencyVersions, newVersion)
        // Receives the untouched input and the final text; anything it throws aborts the whole
        // update.
        validateUpdate(original, updated)
        return updated
    }
}
