/*
 * Publishes a set of npm packages in order along selected dependency chains, updating each
 * manifest's version and dependency references, installing consumers, then publishing and
 * confirming in the registry. The session keeps mutable state between runs: the plan, enabled
 * chains, future versions, per-package phases and records of what it wrote or published. A rerun
 * therefore skips PUBLISHED packages and resumes the others. run validates everything and
 * snapshots each manifest's publication fields before any write, and rechecks that snapshot before
 * later steps, so outside edits abort the run. Side effects go through Operations, whose prepare
 * must run for a package before its other calls.
 */
package io.brilavio.services.actions

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand
import com.intellij.openapi.project.Project
import io.brilavio.configuration.NpmPublishTagSuggester
import io.brilavio.model.DependencyKind
import io.brilavio.model.GitState
import io.brilavio.process.NodeProcessCommandResolver
import io.brilavio.services.DependencyProjectActions
import io.brilavio.services.GitWorkspaceService
import io.brilavio.services.IdeNpmIntegration
import io.brilavio.services.NpmPublicationStatusService
import io.brilavio.services.NpmRegistryResolver
import io.brilavio.services.PackageManagerCommandFactory
import io.brilavio.services.scanning.PackageManagerDetector
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible

/**
 * Prepares dependency chains for sequential publication and tracks the phase of each package.
 *
 * Packages that are already published are skipped and their versions cannot be changed.
 */
class RecursivePublicationSession(
    plan: RecursivePublicationPlanner.Plan,
    var tag: String,
    private val includeUntrackedFilesInDirty: Boolean = true,
    private val customPublishCommand: String = "",
) {
    /**
     * Replaced only by updateGitStates and refreshCheckoutVersions, which swap in updated package
     * copies; the chains of the plan stay the same.
     */
    var plan = plan
        private set

    /**
     * Enabled chains. Only consumer packages can be toggled; disabling a consumer removes every
     * chain that contains it.
     */
    val enabledChains: MutableSet<RecursivePublicationPlanner.Chain> = plan.chains.toMutableSet()

    /**
     * The target keeps its current version; each consumer gets a suggestion built from the old
     * target reference, the target's current version and its own current version, or an empty
     * string when no suggestion exists. first { it.isTarget } requires the plan to contain a
     * target package.
     */
    val futureVersions = plan.packages.associate { candidate ->
        candidate.path to when {
            candidate.isTarget -> candidate.currentVersion
            else -> PublicationVersionTemplate.suggest(
                plan.oldTargetReference.orEmpty(),
                plan.packages.first { it.isTarget }.currentVersion,
                candidate.currentVersion,
            ).orEmpty()
        }
    }.toMutableMap()

    /**
     * Every plan package starts PENDING; the keys are fixed by the plan, so lookups for any plan
     * path succeed.
     */
    val phases = plan.packages.associate { it.path to Phase.PENDING }.toMutableMap()
    /**
     * Version this session wrote into a manifest, so refreshCheckoutVersions and validateManifest
     * treat that value as the session's own result.
     */
    private val appliedVersions = mutableMapOf<Path, String>()
    /**
     * Version for which a publish command was launched, recorded before the command runs, so a
     * later PUBLISHED status for it is accepted by validateRegistryStatus.
     */
    private val publishAttempted = mutableMapOf<Path, String>()
    /**
     * Dependency versions captured at publish time, compared later to detect chain changes under
     * an already published package.
     */
    private val publicationDependencies = mutableMapOf<Path, Map<Path, String>>()
    /**
     * Paths whose future version was set through updateVersion; these are excluded from automatic
     * re-suggestion.
     */
    private val manuallyEditedVersions = mutableSetOf<Path>()
    /**
     * Set only by run's generic failure handler and cleared once run passes its up-front checks;
     * early rejections and cancellation leave it unchanged.
     */
    var lastError: String? = null
        private set

    /**
     * Ordering comes from the plan; run converts an IllegalArgumentException thrown here into a
     * failed Result.
     */
    fun activePackages(): List<RecursivePublicationPlanner.Package> =
        plan.orderedPackages(enabledChains)

    /**
     * Reads each chain as consecutive pairs in which an element depends on the next one. For
     * example, chain [A, B, T] yields A→B and B→T, so dependenciesOf(B) is {T}. The linked set
     * removes edges repeated across chains and keeps first-seen order.
     */
    fun dependenciesOf(path: Path): Set<Path> =
        enabledChains.asSequence()
            .flatMap { it.paths.zipWithNext().asSequence() }
            .filter { it.first == path }
            .mapTo(linkedSetOf()) { it.second }

    /**
     * getValue cannot fail for plan paths, because futureVersions has an entry for every plan
     * package.
     */
    private fun dependencyVersions(path: Path): Map<Path, String> =
        dependenciesOf(path).associateWith { futureVersions.getValue(it) }

    /**
     * Only packages on enabled chains count. For example, if B was published with {T: 2.0.0} and a
     * newly enabled chain adds B→C, then B's dependency map now includes C and no longer matches,
     * so run refuses to start.
     */
    fun hasChangedPublishedDependencies(): Boolean {
        val active = enabledChains.asSequence().flatMap { it.paths.asSequence() }.toHashSet()
        return publicationDependencies.any { (path, expected) ->
            path in active && phases[path] == Phase.PUBLISHED && dependencyVersions(path) != expected
        }
    }

    /**
     * Including a package adds the chains that start at it, or, when none start there, every chain
     * that passes through it. Excluding a package removes every chain containing it, including
     * chains where it is only an intermediate.
     */
    fun setPackageIncluded(path: Path, included: Boolean) {
        require(plan.packages.any { it.path == path && !it.isTarget }) { "Only consumer packages can be toggled." }
        if (included) {
            val ownChains = plan.chains.filter { it.paths.first() == path }
            enabledChains += ownChains.ifEmpty { plan.chains.filter { path in it.paths } }
        } else {
            enabledChains.removeIf { path in it.paths }
        }
    }

    fun setChainIncluded(chain: RecursivePublicationPlanner.Chain, included: Boolean) {
        // Only chains from the plan are accepted, so enabledChains always stays a subset of
        // plan.chains.
        require(chain in plan.chains) { "Unknown dependency path." }
        if (included) enabledChains += chain else enabledChains -= chain
    }

    fun updateVersion(path: Path, version: String) {
        // Setting the same value is a no-op and does not mark the package as manually edited.
        require(phases[path] != Phase.PUBLISHED) { "Published versions cannot be changed." }
        if (futureVersions[path] != version) {
            futureVersions[path] = version
            // Resetting to PENDING makes the next run rewrite the manifest for the new version.
            phases[path] = Phase.PENDING
            manuallyEditedVersions.add(path)
            // A new target version re-suggests the version of every consumer that is neither
            // manually edited nor published, and resets each of those consumers to PENDING.
            if (plan.packages.any { it.path == path && it.isTarget }) {
                plan.packages
                    .filter {
                        !it.isTarget && it.path !in manuallyEditedVersions &&
                            phases[it.path] != Phase.PUBLISHED
                    }
                    .forEach {
                        futureVersions[it.path] = PublicationVersionTemplate.suggest(
                            plan.oldTargetReference.orEmpty(),
                            version,
                            it.currentVersion,
                        ).orEmpty()
                        phases[it.path] = Phase.PENDING
                    }
            }
        }
    }

    fun updateGitStates(states: Map<Path, GitState>) {
        plan = plan.copy(
            packages = plan.packages.map { candidate ->
                val state = states[candidate.path] ?: return@map candidate
                val changed = state.branch != candidate.branch
                // A branch switch invalidates progress on unpublished packages; a change in the
                // dirty flag alone leaves the phase unchanged. Both values are copied so prepare
                // compares git against fresh data.
                if (changed && phases[candidate.path] != Phase.PUBLISHED) {
                    phases[candidate.path] = Phase.PENDING
                }
                candidate.copy(branch = state.branch, dirty = state.isDirty)
            },
        )
    }

    /**
     * Rereads the manifests of active, unpublished packages. A version this session applied is
     * treated as its own result rather than an unrelated manual edit.
     */
    fun refreshCheckoutVersions(): Boolean {
        // Inactive and published packages are not read. A read or parse failure propagates to the
        // caller.
        var changed = false
        val active = activePackages().mapTo(hashSetOf()) { it.path }
        val refreshed = plan.packages.map { candidate ->
            if (
                candidate.path !in active ||
                phases[candidate.path] == Phase.PUBLISHED
            ) {
                return@map candidate
            }
            val observed = mapper.readTree(
                Files.readString(candidate.path.resolve("package.json")),
            ).path("version").asText()
            // A version equal to the one this session applied is ignored, and currentVersion is
            // not updated to it.
            if (
                observed == candidate.currentVersion ||
                observed == appliedVersions[candidate.path]
            ) {
                return@map candidate
            }
            changed = true
            phases[candidate.path] = Phase.PENDING
            // The target's future version follows the observed manifest unless the user set it
            // explicitly.
            if (candidate.isTarget && candidate.path !in manuallyEditedVersions) {
                futureVersions[candidate.path] = observed
            }
            candidate.copy(currentVersion = observed)
        }
        if (changed) {
            plan = plan.copy(packages = refreshed)
            // Consumers are re-suggested from the target's future version, which by this point may
            // be the newly observed one.
            val target = futureVersions[plan.packages.first { it.isTarget }.path].orEmpty()
            plan.packages
                .filter {
                    !it.isTarget && it.path !in manuallyEditedVersions &&
                        phases[it.path] != Phase.PUBLISHED
                }
                .forEach {
                    futureVersions[it.path] = PublicationVersionTemplate.suggest(
                        plan.oldTargetReference.orEmpty(),
                        target,
                        it.currentVersion,
                    ).orEmpty()
                }
        }
        return changed
    }

    /**
     * Side-effect boundary used by run. Order of use: prepare for every unpublished package,
     * checkPublication, updateManifest, install (consumers only), checkPublication, publish, and a
     * final checkPublication to confirm.
     */
    interface Operations {
        fun prepare(item: RecursivePublicationPlanner.Package)
        /**
         * The default delegates to DependencyProjectActions without an IDE project; validateUpdate
         * receives the manifest text before and after the update.
         */
        fun updateManifest(
            item: RecursivePublicationPlanner.Package,
            version: String,
            dependencies: Map<String, String>,
            validateUpdate: (String, String) -> Unit,
        ): Boolean = DependencyProjectActions.updatePackageForPublication(
            projectRoot = item.path,
            expectedName = item.name,
            newVersion = version,
            dependencyVersions = dependencies,
            validateUpdate = validateUpdate,
        ).getOrThrow()
        /**
         * A nonzero exit code makes run fail with the captured output.
         */
        fun install(
            item: RecursivePublicationPlanner.Package,
            onOutput: (String) -> Unit,
        ): ProcessCommandRunner.Result
        /**
         * UNKNOWN results make run fail, and PUBLISHED results are checked against what this
         * session attempted.
         */
        fun checkPublication(
            item: RecursivePublicationPlanner.Package,
            version: String,
        ): NpmPublicationStatusService.CheckResult
        fun publish(
            item: RecursivePublicationPlanner.Package,
            tag: String,
            onOutput: (String) -> Unit,
        ): ProcessCommandRunner.Result
    }

    /**
     * Binds the operations to the IDE; each call creates a new LiveOperations, so runtimes are
     * resolved afresh on every run.
     */
    suspend fun run(
        ideProject: Project,
        onProgress: (RecursivePublicationPlanner.Package, Phase, String) -> Unit,
        onOutput: (RecursivePublicationPlanner.Package, String) -> Unit,
    ): Result = run(LiveOperations(ideProject), onProgress, onOutput)

    suspend fun run(
        operations: Operations,
        onProgress: (RecursivePublicationPlanner.Package, Phase, String) -> Unit,
        onOutput: (RecursivePublicationPlanner.Package, String) -> Unit,
    ): Result {
        // The guards below return before lastError is touched, and none of them writes anything.
        val packages = try {
            activePackages()
        } catch (exception: IllegalArgumentException) {
            return Result(completed = false, stopped = false, error = exception.message)
        }
        if (packages.isEmpty()) return Result(false, false, "No dependency chain is selected.")
        if (hasChangedPublishedDependencies()) {
            return Result(
                false,
                false,
                "Dependency paths of an already published package changed. Restore its original paths.",
            )
        }
        if (!NpmPublishTagSuggester.isValid(tag)) {
            return Result(false, false, "Enter a valid publication tag.")
        }
        // Names must be unique, because the dependency map passed to updateManifest is keyed by
        // package name.
        if (packages.map { it.name }.distinct().size != packages.size) {
            return Result(false, false, "Selected packages have duplicate names; select one checkout of each package.")
        }
        if (plan.hasIncompleteActivePaths(enabledChains)) {
            return Result(false, false, "Selected dependency paths were truncated; rescan with higher graph limits.")
        }
        // PublicationVersionTemplate.isValid decides which versions are accepted, including the
        // empty value left when no version was suggested.
        if (packages.any { !PublicationVersionTemplate.isValid(futureVersions[it.path].orEmpty()) }) {
            return Result(false, false, "Every selected package needs a valid future version.")
        }
        lastError = null
        return try {
            // Holds publicationInputs per path; it is filled in the first pass and replaced after
            // each manifest write.
            val previousPublicationSnapshots = mutableMapOf<Path, JsonNode>()
            // First pass: validate and prepare every unpublished package before any change, so a
            // failure here leaves all manifests untouched. runInterruptible lets cancellation
            // interrupt blocking IO.
            for (candidate in packages.filter { phases[it.path] != Phase.PUBLISHED }) {
                currentCoroutineContext().ensureActive()
                runInterruptible(Dispatchers.IO) {
                    previousPublicationSnapshots[candidate.path] = validateManifest(candidate)
                    operations.prepare(candidate)
                }
            }
            // Second pass: if any planned version is already taken or cannot be verified, the run
            // stops before the first write.
            val registryStatuses = buildMap {
                for (candidate in packages.filter { phases[it.path] != Phase.PUBLISHED }) {
                    currentCoroutineContext().ensureActive()
                    val check = runInterruptible(Dispatchers.IO) {
                        operations.checkPublication(candidate, futureVersions.getValue(candidate.path))
                    }
                    validateRegistryStatus(candidate, check)
                    put(candidate.path, check.status)
                }
            }
            // Third pass: manifests are reread after the registry round trips to catch edits made
            // meanwhile.
            runInterruptible(Dispatchers.IO) {
                packages.filter { phases[it.path] != Phase.PUBLISHED }.forEach {
                    validateCurrent(previousPublicationSnapshots, it)
                }
            }
            for (candidate in packages) {
                currentCoroutineContext().ensureActive()
                // Packages published in earlier runs are skipped, but they remain in the list for
                // dependenciesOf lookups.
                if (phases[candidate.path] == Phase.PUBLISHED) continue
                onProgress(candidate, phases.getValue(candidate.path), "Checking ${candidate.name}")
                val version = futureVersions.getValue(candidate.path)
                // A PUBLISHED status can only reach this point for the target's current version or
                // for a version this session attempted, so the package is marked done without
                // touching its manifest.
                if (registryStatuses[candidate.path] == NpmPublicationStatusService.Status.PUBLISHED) {
                    phases[candidate.path] = Phase.PUBLISHED
                    onProgress(candidate, Phase.PUBLISHED, "Already published in registry")
                    continue
                }

                // Maps each next-hop dependency's package name to that dependency's future
                // version.
                val dependencies = dependenciesOf(candidate.path).associate { path ->
                    plan.packages.first { it.path == path }.name to futureVersions.getValue(path)
                }
                // The callback throws if the manifest's publication fields differ from the
                // snapshot before the write, then adopts the written content as the new snapshot
                // so later checks compare against the updated manifest.
                val manifestChanged = operations.updateManifest(candidate, version, dependencies) { before, after ->
                    validateUnchanged(previousPublicationSnapshots, candidate, before)
                    previousPublicationSnapshots[candidate.path] = publicationInputs(mapper.readTree(after))
                }
                // Recorded even when the manifest was already at this version.
                appliedVersions[candidate.path] = version
                // The phase advances when the manifest changed or the package was PENDING. For
                // example, a package left INSTALLED after a failed publish, whose manifest is
                // unchanged on rerun, stays INSTALLED and skips reinstalling.
                if (manifestChanged || phases[candidate.path] == Phase.PENDING) {
                    phases[candidate.path] = Phase.MANIFEST_UPDATED
                    onProgress(candidate, Phase.MANIFEST_UPDATED, if (manifestChanged) "Manifest updated" else "Manifest unchanged")
                }

                currentCoroutineContext().ensureActive()
                // The target is never installed; only consumers whose manifest step just ran are.
                if (!candidate.isTarget && phases[candidate.path] == Phase.MANIFEST_UPDATED) {
                    onProgress(candidate, Phase.MANIFEST_UPDATED, "Installing dependencies")
                    val install = runInterruptible(Dispatchers.IO) {
                        validateCurrent(previousPublicationSnapshots, candidate)
                        operations.install(candidate, { onOutput(candidate, it) })
                    }
                    // The thrown exception is caught below and the phase stays MANIFEST_UPDATED,
                    // so a rerun installs again.
                    if (install.exitCode != 0) {
                        throw IllegalStateException("Install failed for ${candidate.name}: ${install.output}")
                    }
                    phases[candidate.path] = Phase.INSTALLED
                    onProgress(candidate, Phase.INSTALLED, "Dependencies installed")
                }

                currentCoroutineContext().ensureActive()
                // Second registry check right before publishing, followed by another manifest
                // comparison against the snapshot.
                val publication = runInterruptible(Dispatchers.IO) {
                    operations.checkPublication(candidate, version)
                }.also { validateRegistryStatus(candidate, it) }
                runInterruptible(Dispatchers.IO) {
                    validateCurrent(previousPublicationSnapshots, candidate)
                }
                when (publication.status) {
                    NpmPublicationStatusService.Status.PUBLISHED -> {
                        phases[candidate.path] = Phase.PUBLISHED
                        onProgress(candidate, Phase.PUBLISHED, "Already published in registry")
                    }
                    NpmPublicationStatusService.Status.UNKNOWN -> throw IllegalStateException(
                        "Cannot verify ${candidate.name}@$version in registry: ${publication.diagnostic}",
                    )
                    NpmPublicationStatusService.Status.NOT_PUBLISHED -> {
                        onProgress(candidate, phases.getValue(candidate.path), "Publishing ${candidate.name}@$version")
                        val publish = runInterruptible(Dispatchers.IO) {
                            validateCurrent(previousPublicationSnapshots, candidate)
                            // Both records are written before the command runs, so if publishing
                            // fails or is not confirmed, a later PUBLISHED status for this version
                            // is accepted and compared with these dependencies.
                            publishAttempted[candidate.path] = version
                            publicationDependencies[candidate.path] = dependencyVersions(candidate.path)
                            operations.publish(candidate, tag) { onOutput(candidate, it) }
                        }
                        if (publish.exitCode != 0) {
                            throw IllegalStateException("Publish failed for ${candidate.name}: ${publish.output}")
                        }
                        // A zero exit code is not trusted alone; the registry must report the
                        // version as PUBLISHED.
                        val confirmation = runInterruptible(Dispatchers.IO) {
                            operations.checkPublication(candidate, version)
                        }
                        if (confirmation.status != NpmPublicationStatusService.Status.PUBLISHED) {
                            val detail = confirmation.diagnostic.ifBlank { confirmation.status.name }
                            throw IllegalStateException(
                                "Publish command succeeded, but ${candidate.name}@$version was not confirmed " +
                                    "in registry: $detail",
                            )
                        }
                        // Only here, or when the registry already lists the version, does a
                        // package reach PUBLISHED, which locks its version in updateVersion.
                        phases[candidate.path] = Phase.PUBLISHED
                        onProgress(candidate, Phase.PUBLISHED, "Published ${candidate.name}@$version")
                    }
                }
            }
            Result(completed = true, stopped = false)
        } catch (_: CancellationException) {
            Result(completed = false, stopped = true)
        } catch (exception: Exception) {
            // Falls back to the exception class name when there is no message.
            lastError = exception.message ?: exception.javaClass.simpleName
            Result(completed = false, stopped = false, error = lastError)
        }
    }

    /**
     * Rejects an unknown registry status, and a published version unless this session attempted
     * to publish it or it is the target's current version.
     */
    private fun validateRegistryStatus(
        candidate: RecursivePublicationPlanner.Package,
        result: NpmPublicationStatusService.CheckResult,
    ) {
        // For example, target 2.0.0 with current version 2.0.0 found PUBLISHED passes, while a
        // consumer's future 1.4.0 found PUBLISHED and never attempted by this session throws.
        val version = futureVersions.getValue(candidate.path)
        if (result.status == NpmPublicationStatusService.Status.UNKNOWN) {
            throw IllegalStateException(
                "Cannot verify ${candidate.name}@$version in registry: ${result.diagnostic}",
            )
        }
        if (
            result.status == NpmPublicationStatusService.Status.PUBLISHED &&
            publishAttempted[candidate.path] != version &&
            (!candidate.isTarget || version != candidate.currentVersion)
        ) {
            throw IllegalStateException(
                "${candidate.name}@$version is already published. Choose another future version.",
            )
        }
        // A version this session published must still have the same dependency versions it was
        // published with.
        if (result.status == NpmPublicationStatusService.Status.PUBLISHED) {
            val snapshotDependencies = publicationDependencies[candidate.path]
            if (snapshotDependencies != null && snapshotDependencies != dependencyVersions(candidate.path)) {
                throw IllegalStateException(
                    "Dependency paths of already published ${candidate.name}@$version changed. " +
                        "Restore its original paths.",
                )
            }
        }
    }

    /**
     * Extracts the manifest fields that affect publication.
     */
    private fun publicationInputs(json: JsonNode): JsonNode {
        // Only fields present in the manifest are copied, so comparing two results detects added,
        // removed or changed values. JsonNode equality compares structure deeply.
        val result = mapper.createObjectNode()
        val fields = listOf(
            "name", "version", "private", "publishConfig", "packageManager", "devEngines",
            "engines", "volta",
        ) + DependencyKind.sections.keys
        fields.forEach { field -> json.get(field)?.let { result.set<JsonNode>(field, it) } }
        return result
    }

    private fun validateManifest(item: RecursivePublicationPlanner.Package): JsonNode {
        val json = mapper.readTree(Files.readString(item.path.resolve("package.json")))
        require(json.path("name").asText() == item.name) { "Package name changed for ${item.path}" }
        require(json.path("version").isTextual) { "Package version is missing for ${item.name}" }
        val currentVersion = json.path("version").asText()
        // Accepting the future or applied version lets a rerun continue after a manifest was
        // already rewritten.
        require(
            currentVersion == item.currentVersion ||
                currentVersion == futureVersions[item.path] ||
                currentVersion == appliedVersions[item.path],
        ) { "Package version changed unexpectedly for ${item.name}: $currentVersion" }
        require(!json.path("private").asBoolean(false)) { "${item.name} is private" }
        // A manifest must declare "private": false explicitly or have a publishConfig object;
        // missing both is rejected.
        require(
            (json.path("private").isBoolean && !json.path("private").asBoolean()) ||
                json.path("publishConfig").isObject,
        ) { "Publishing is not configured for ${item.name}" }
        val sections = DependencyKind.sections.keys

        // Every next-hop dependency must be declared as a string in at least one dependency
        // section.
        dependenciesOf(item.path).forEach { dependencyPath ->
            val dependencyName = plan.packages.first { it.path == dependencyPath }.name
            val declarations = sections.mapNotNull { section ->
                json.path(section).path(dependencyName).takeIf { it.isTextual }?.asText()
            }
            require(declarations.isNotEmpty()) { "${item.name} does not declare $dependencyName in package.json" }
            require(
                declarations.all {
                    // The workspace: prefix is stripped before checking operators: "<=3.0.0" and
                    // ">=1.0.0" pass, while "<3.0.0" and ">1.0.0" are rejected. Each declaration
                    // must also be accepted by DependencyVersionUpdater for the future version.
                    val range = it.trim().removePrefix("workspace:").trim()
                    DependencyVersionUpdater.update(it, futureVersions.getValue(dependencyPath)) != null &&
                        (!range.startsWith('<') || range.startsWith("<=")) &&
                        (!range.startsWith('>') || range.startsWith(">="))
                },
            ) { "${item.name} has an unsupported reference to $dependencyName" }
        }
        return publicationInputs(json)
    }

    private fun prepare(ideProject: Project, item: RecursivePublicationPlanner.Package): Runtime {
        // Git state must match the plan's values, which updateGitStates refreshes.
        val git = GitWorkspaceService.readState(item.path, includeUntrackedFilesInDirty)
        require(git.branch == item.branch && git.isDirty == item.dirty) {
            "Git branch or dirty status changed for ${item.name}; review the plan again."
        }
        val json = mapper.readTree(Files.readString(item.path.resolve("package.json")))
        val resolvedProject = DependencyProjectActions.projectForPath(ideProject, item.path)
        val detection = managerDetector.detectDetailed(item.path)
        // Conflicting lockfiles are tolerated only when the project names its package manager
        // explicitly.
        require(
            detection.conflictingLockfiles.isEmpty() ||
                NodeProcessCommandResolver.hasExplicitPackageManager(resolvedProject),
        ) { "Conflicting lockfiles for ${item.name}: ${detection.conflictingLockfiles.joinToString()}" }
        val detectedManager = detection.packageManager?.name
        val manager = NodeProcessCommandResolver.packageManagerName(resolvedProject, detectedManager)
        val version = NodeProcessCommandResolver.packageManagerVersion(resolvedProject, item.path, detectedManager)
        // The command is built here only to fail early when none is available;
        // LiveOperations.publish builds it again with the current tag.
        PackageManagerCommandFactory.publish(manager, version, tag, customPublishCommand)
            ?: throw IllegalArgumentException("Package manager version is unavailable for ${item.name}")
        // A non-blank publishConfig.registry is passed to NpmRegistryResolver along with the
        // package and manager.
        val publishConfig = json.path("publishConfig").path("registry").asText().trim().takeIf(String::isNotBlank)
        val registry = NpmRegistryResolver.resolve(item.path, item.name, publishConfig, manager, version)
        return Runtime(resolvedProject, detectedManager, manager, version, registry)
    }

    private fun validateUnchanged(
        snapshots: Map<Path, JsonNode>,
        item: RecursivePublicationPlanner.Package,
        content: String,
    ) {
        val json = mapper.readTree(content)
        // check throws IllegalStateException, which run reports as an error. getValue requires a
        // snapshot, and the first pass creates one for every unpublished package.
        check(publicationInputs(json) == snapshots.getValue(item.path)) {
            "Publication inputs changed for ${item.name}; review the publication plan before continuing."
        }
    }

    private fun validateCurrent(
        snapshots: Map<Path, JsonNode>,
        item: RecursivePublicationPlanner.Package,
    ) {
        // The file is read after IdeNpmIntegration.ensureSavedDependencies, so the comparison uses
        // what is on disk at that point.
        IdeNpmIntegration.ensureSavedDependencies(item.path)
        val content = Files.readString(item.path.resolve("package.json"))
        validateUnchanged(snapshots, item, content)
    }

    /**
     * Inner class, so it can call the session's prepare and read customPublishCommand. Every other
     * method uses runtimes.getValue and throws for a package that prepare never reached.
     */
    private inner class LiveOperations(
        private val ideProject: Project,
    ) : Operations {
        /**
         * Filled by prepare, one Runtime per package path, and used by every later operation for
         * that package.
         */
        private val runtimes = mutableMapOf<Path, Runtime>()

        override fun prepare(item: RecursivePublicationPlanner.Package) {
            IdeNpmIntegration.ensureSavedDependencies(item.path)
            runtimes[item.path] = this@RecursivePublicationSession.prepare(ideProject, item)
        }

        override fun updateManifest(
            item: RecursivePublicationPlanner.Package,
            version: String,
            dependencies: Map<String, String>,
            validateUpdate: (String, String) -> Unit,
        ): Boolean = DependencyProjectActions.updatePackageForPublication(
            projectRoot = item.path,
            expectedName = item.name,
            newVersion = version,
            dependencyVersions = dependencies,
            ideProject = runtimes.getValue(item.path).project,
            validateUpdate = validateUpdate,
        ).getOrThrow()

        override fun install(
            item: RecursivePublicationPlanner.Package,
            onOutput: (String) -> Unit,
        ): ProcessCommandRunner.Result {
            IdeNpmIntegration.ensureSavedDependencies(item.path)
            val runtime = runtimes.getValue(item.path)
            // Uses the detected manager with an overall timeout and an output-drain timeout.
            return ProcessCommandRunner.runPackageManager(
                project = runtime.project,
                projectRoot = item.path,
                detectedManager = runtime.detectedManager,
                command = NpmCommand.INSTALL,
                arguments = emptyList(),
                timeoutSeconds = INSTALL_TIMEOUT_SECONDS,
                outputTimeoutSeconds = OUTPUT_TIMEOUT_SECONDS,
                outputSink = onOutput,
            )
        }

        override fun checkPublication(
            item: RecursivePublicationPlanner.Package,
            version: String,
        ): NpmPublicationStatusService.CheckResult {
            val runtime = runtimes.getValue(item.path)
            // Queries the registry resolved during prepare, so the check and the publish target
            // the same registry.
            return NpmPublicationStatusService.check(
                project = runtime.project,
                projectRoot = item.path,
                packageManager = runtime.detectedManager,
                packageManagerVersion = runtime.managerVersion,
                packageName = item.name,
                version = version,
                registry = runtime.registry,
            )
        }

        override fun publish(
            item: RecursivePublicationPlanner.Package,
            tag: String,
            onOutput: (String) -> Unit,
        ): ProcessCommandRunner.Result {
            IdeNpmIntegration.ensureSavedDependencies(item.path)
            val runtime = runtimes.getValue(item.path)
            val command = PackageManagerCommandFactory.publish(
                manager = runtime.manager,
                managerVersion = runtime.managerVersion,
                tag = tag,
                customCommand = customPublishCommand,
            ) ?: throw IllegalStateException("Cannot select a publish command for ${item.name}")
            // Echoes the command text to output before it runs.
            onOutput("Command: ${PackageManagerCommandFactory.displayText(command, runtime.manager)}\n")
            // The execution environment comes from NpmRegistryResolver for the same registry that
            // checkPublication queries.
            return ProcessCommandRunner.runPublication(
                project = runtime.project,
                projectRoot = item.path,
                detectedManager = runtime.detectedManager,
                command = command,
                timeoutSeconds = PUBLISH_TIMEOUT_SECONDS,
                outputTimeoutSeconds = OUTPUT_TIMEOUT_SECONDS,
                outputSink = onOutput,
                environmentOverrides = NpmRegistryResolver.executionEnvironment(
                    projectRoot = item.path,
                    packageName = item.name,
                    packageManagerName = runtime.manager,
                    packageManagerVersion = runtime.managerVersion,
                    registry = runtime.registry,
                ),
            )
        }
    }

    /**
     * Keeps the detected manager, which is passed to the process runners, separate from the
     * resolved manager name, which is used for command selection and the environment.
     */
    private data class Runtime(
        val project: Project,
        val detectedManager: String?,
        val manager: String,
        val managerVersion: String?,
        val registry: String?,
    )

    /**
     * completed is true only when the loop finished, stopped is true only on cancellation, and
     * error is set for other failures.
     */
    data class Result(
        val completed: Boolean,
        val stopped: Boolean,
        val error: String? = null,
    )

    /**
     * Phases advance in declaration order; INSTALLED is reached only by consumers.
     */
    enum class Phase { PENDING, MANIFEST_UPDATED, INSTALLED, PUBLISHED }

    private companion object {
        val mapper = jacksonObjectMapper()
        val managerDetector = PackageManagerDetector(mapper)
        /**
         * 10 × 60 gives 600 seconds for the whole install or publish process;
         * OUTPUT_TIMEOUT_SECONDS is passed as the output-drain timeout.
         */
        const val INSTALL_TIMEOUT_SECONDS = 10L * 60L
        const val PUBLISH_TIMEOUT_SECONDS = 10L * 60L
        const val OUTPUT_TIMEOUT_SECONDS = 5L
    }
}
