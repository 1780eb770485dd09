/*
 * Finds the npm projects on disk that depend on the project open in the IDE and describes each one
 * as a DependencyMatch. readCurrentProjectInfo builds the target from the root package.json,
 * discoverProjects walks a folder tree to collect candidate roots, and scanDependencies takes both
 * to produce the matches. A linked dependency is checked first; otherwise a declared entry in
 * package.json or an external search command decides the match. Two caches keyed by project root
 * persist across calls: parsed manifests keyed by the package.json file stamp, and detection
 * results keyed by the target plus package.json and lockfile stamps.
 */
package io.brilavio.services

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.model.DependencyChain
import io.brilavio.model.DependencyChainOrigin
import io.brilavio.model.DependencyKind
import io.brilavio.model.DependencyMatch
import io.brilavio.model.DependencyPathNode
import io.brilavio.model.GitState
import io.brilavio.model.LinkedDependencyInfo
import io.brilavio.model.MatchType
import io.brilavio.model.Publishability
import io.brilavio.model.VersionDelta
import io.brilavio.process.ExternalProcessRunner
import io.brilavio.process.NodeProcessCommandResolver
import io.brilavio.process.SearchProviderResolver
import io.brilavio.process.WebStormNodeEnvironment
import io.brilavio.services.scanning.DeclaredDependency
import io.brilavio.services.scanning.GraphResult
import io.brilavio.services.scanning.LinkedDependencyDetector
import io.brilavio.services.scanning.LockfileDependencyAnalyzer
import io.brilavio.services.scanning.ManifestSnapshot
import io.brilavio.services.scanning.PackageManagerDetector
import io.brilavio.services.scanning.ProviderCommandBuilder
import io.brilavio.services.scanning.VersionDeltaCalculator
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * One instance exists per project, so both caches below are shared by every scan of that project.
 */
@Service(Service.Level.PROJECT)
class NpmDependencyScannerService(private val project: Project) {
    private val logger = Logger.getInstance(NpmDependencyScannerService::class.java)
    private val mapper = jacksonObjectMapper()
    internal val lockfileDependencyAnalyzer = LockfileDependencyAnalyzer(mapper)
    internal val linkedDependencyDetector = LinkedDependencyDetector(mapper)
    private val packageManagerDetector = PackageManagerDetector(mapper)
    private val searchProviderResolver = SearchProviderResolver()
    /**
     * ConcurrentHashMap because detectDependency writes here from parallel coroutines on
     * Dispatchers.Default. Entries are only overwritten, never removed, so the map grows with the
     * number of distinct roots ever scanned.
     */
    private val detectionCache = ConcurrentHashMap<Path, CachedDetection>()
    /**
     * Written by readManifestSnapshot; an entry is reused only while the package.json stamp still
     * matches.
     */
    private val manifestCache = ConcurrentHashMap<Path, CachedManifest>()

    /**
     * Returns null when the project has no base path, no root package.json, or when anything
     * inside the runCatching throws; only that last case is logged.
     */
    fun readCurrentProjectInfo(): CurrentProjectInfo? {
        val basePath = project.basePath ?: return null
        val root = Path.of(basePath)
        val packageJsonPath = root.resolve("package.json")
        if (!Files.exists(packageJsonPath)) {
            return null
        }

        return runCatching {
            val packageJson = mapper.readTree(packageJsonPath.toFile())
            // A missing name and a blank or whitespace-only name both fall back to the folder name
            // of the root.
            val name = packageJson.path("name").asText("").ifBlank { root.name }
            val version = packageJson.path("version").asText("0.0.0")
            // An explicit boolean "private" wins in both directions. A string such as "true" is
            // not boolean, so {"private":"true","publishConfig":{}} falls through to the
            // publishConfig check and gives PUBLISHABLE.
            val publishability = when {
                packageJson.path("private").isBoolean && packageJson.path("private").asBoolean() -> Publishability.PRIVATE
                packageJson.path("private").isBoolean && !packageJson.path("private").asBoolean() -> Publishability.PUBLISHABLE
                packageJson.path("publishConfig").isObject -> Publishability.PUBLISHABLE
                else -> Publishability.NOT_CONFIGURED
            }
            val detectedPackageManager = packageManagerDetector.detectDetailed(root)
            val configuredPackageManager = WebStormNodeEnvironment.configuredPackageManagerName(project)
            // With conflicting lockfiles and no configured manager, no manager is guessed and the
            // info stays null. Otherwise the detected, configured and IDE-reported names are
            // merged, and the version is looked up using the detected manager's name.
            val packageManagerInfo =
                if (detectedPackageManager.conflictingLockfiles.isNotEmpty() && configuredPackageManager == null) {
                    null
                } else {
                    mergePackageManagerInfo(
                        detectedPackageManager.packageManager,
                        configuredPackageManager,
                        WebStormNodeEnvironment.packageManagerName(project),
                    )?.let { packageManager ->
                        packageManager.copy(
                            version = NodeProcessCommandResolver.packageManagerVersion(
                                project,
                                root,
                                detectedPackageManager.packageManager?.name,
                            ),
                        )
                    }
                }
            // Conflicts are reported only when no manager could be settled; once one is chosen the
            // list is emptied.
            val conflictingLockfiles =
                if (packageManagerInfo == null) detectedPackageManager.conflictingLockfiles else emptyList()
            val detectedPackageManagerName = detectedPackageManager.packageManager?.name
            // A missing or whitespace-only publishConfig.registry becomes null, not an empty
            // string.
            val configuredRegistry = packageJson.path("publishConfig")
                .path("registry")
                .asText()
                .trim()
                .takeIf { it.isNotBlank() }
            CurrentProjectInfo(
                root = root,
                name = name,
                version = version,
                publishability = publishability,
                packageManager = packageManagerInfo,
                conflictingPackageManagerLockfiles = conflictingLockfiles,
                detectedPackageManagerName = detectedPackageManagerName,
                registry = NpmRegistryResolver.resolve(
                    projectRoot = root,
                    packageName = name,
                    publishConfigRegistry = configuredRegistry,
                    packageManagerName = packageManagerInfo?.name,
                    packageManagerVersion = packageManagerInfo?.version,
                ),
            )
        }.onFailure { error ->
            logger.warn("Cannot read package.json for current project", error)
        }.getOrNull()
    }

    /**
     * Returns an empty list for a blank path or a path that is not a directory. Walks the tree on
     * Dispatchers.IO because walkFileTree blocks.
     */
    suspend fun discoverProjects(
        rootDirectory: String,
        maxProjectDepth: Int,
        excludedDirectories: List<String> = emptyList(),
    ): List<Path> = withContext(Dispatchers.IO) {
        if (rootDirectory.isBlank()) emptyList() else discoverProjectsWithWorktrees(rootDirectory, maxProjectDepth, excludedDirectories)
    }

    /**
     * Runs scanDependencyMatches on Dispatchers.IO. When resultProjectRoots is null every candidate
     * is reported; otherwise only candidates whose normalized root is in that set.
     */
    suspend fun scanDependencies(
        current: CurrentProjectInfo,
        settings: BrilaVioSettingsState,
        candidateProjects: List<Path>,
        resultProjectRoots: Set<Path>? = null,
    ): List<DependencyMatch> = withContext(Dispatchers.IO) {
        scanDependencyMatches(current, candidateProjects, settings, resultProjectRoots)
    }

    /**
     * Builds a one-step chain from the linking project to the target. The source node carries its
     * git branch, and the target node carries the dependency kind the source declares (null if
     * undeclared).
     */
    internal fun linkedGraphResult(
        source: ManifestSnapshot,
        target: CurrentProjectInfo,
        existing: GraphResult,
    ): GraphResult {
        val kind = source.dependencies.find { it.name == target.name }?.kind
        val nodes = listOf(
            DependencyPathNode(source.packageName, source.packageVersion, source.projectRoot, source.gitState.branch, null),
            DependencyPathNode(target.name, target.version, target.root, null, kind),
        )
        // copy is positional: the first property of existing is replaced by this single chain, and
        // the rest is kept.
        return existing.copy(listOf(DependencyChain(nodes, false, DependencyChainOrigin.LINKED)))
    }

    /**
     * Returns null when package.json cannot be stamped, which covers a missing file, or cannot be
     * parsed. A failed parse leaves any older cache entry in place, but its stamp no longer
     * matches.
     */
    internal fun readManifestSnapshot(
        projectRoot: Path,
        gitStateProvider: () -> GitState,
    ): ManifestSnapshot? {
        val packageJsonPath = projectRoot.resolve("package.json")
        // The stamp is taken before reading, so a file changed between stamp and read is cached
        // under the older stamp and reparsed next time.
        val stamp = fileStamp(packageJsonPath) ?: return null
        val parsedManifest = manifestCache[projectRoot]
            ?.takeIf { it.stamp == stamp }
            ?.manifest
            ?: runCatching { mapper.readTree(packageJsonPath.toFile()) }.getOrNull()
                ?.let { packageJson ->
                    val declaredDependencies = mutableListOf<DeclaredDependency>()
                    dependencySection(packageJson, "dependencies", DependencyKind.DEPENDENCY, declaredDependencies)
                    dependencySection(packageJson, "devDependencies", DependencyKind.DEV_DEPENDENCY, declaredDependencies)
                    dependencySection(packageJson, "peerDependencies", DependencyKind.PEER_DEPENDENCY, declaredDependencies)
                    dependencySection(
                        packageJson,
                        "optionalDependencies",
                        DependencyKind.OPTIONAL_DEPENDENCY,
                        declaredDependencies,
                    )
                    // Unlike readCurrentProjectInfo, a blank name is kept; only a missing one
                    // falls back to the folder name, and a missing version becomes "unknown".
                    ParsedManifest(
                        packageName = packageJson.path("name").asText(projectRoot.fileName.toString()),
                        packageVersion = packageJson.path("version").asText("unknown"),
                        dependencies = declaredDependencies,
                    ).also {
                        manifestCache[projectRoot] = CachedManifest(stamp, it)
                    }
                }
                ?: return null

        // gitStateProvider runs on every call, cache hit or not, so the branch is never stale.
        return ManifestSnapshot(
            projectRoot = projectRoot,
            packageName = parsedManifest.packageName,
            packageVersion = parsedManifest.packageVersion,
            dependencies = parsedManifest.dependencies,
            gitState = gitStateProvider(),
        )
    }

    /**
     * Appends entries in JSON field order; a missing or non-object section adds nothing. A name
     * listed in two sections yields two entries with different kinds.
     */
    private fun dependencySection(
        packageJson: JsonNode,
        section: String,
        kind: DependencyKind,
        declaredDependencies: MutableList<DeclaredDependency>,
    ) {
        val dependencies = packageJson.path(section)
        if (!dependencies.isObject) {
            return
        }
        dependencies.fields().forEachRemaining { (name, versionNode) ->
            declaredDependencies += DeclaredDependency(
                name = name,
                version = versionNode.asText("unknown"),
                kind = kind,
            )
        }
    }

    /**
     * Decides a match from package.json alone, or by running the configured search command when
     * the name is not declared. Results are cached per root.
     */
    internal suspend fun detectDependency(
        projectRoot: Path,
        current: CurrentProjectInfo,
        settings: BrilaVioSettingsState,
    ): DetectionResult? {
        val cacheKey = detectionCacheKey(projectRoot, current, settings)
        // Direct matches stay cached until the files change; provider matches and misses expire after the TTL.
        detectionCache[projectRoot]
            ?.takeIf { cached ->
                cached.key == cacheKey &&
                    ((cached.result?.matchType != MatchType.PROVIDER && cached.result != null) ||
                        System.nanoTime() - cached.createdAtNanos < PROVIDER_CACHE_TTL_NANOS)
            }
            ?.let { return it.result }

        val packageJsonPath = projectRoot.resolve("package.json")
        // Parsed again here instead of through manifestCache. A parse failure yields null, which
        // is cached as a miss.
        val packageJson = runCatching { mapper.readTree(packageJsonPath.toFile()) }.getOrNull()
        val result = when {
            packageJson == null -> null
            else -> {
                val directDependencyVersion = findDeclaredDependencyVersion(packageJson, current.name)
                val hasDirectDependency = directDependencyVersion != null
                // The external command runs only when no section declares the target, since it is
                // the slow path.
                val providerVersionMatch =
                    if (!hasDirectDependency) providerMatches(projectRoot, current.name, settings.searchProvider) else false

                if (!hasDirectDependency && !providerVersionMatch) {
                    null
                } else {
                    // A provider-only match has no declared version, so "unknown" is passed to
                    // VersionDeltaCalculator.
                    val dependencyVersion = directDependencyVersion ?: "unknown"
                    val projectName = packageJson.path("name").asText(projectRoot.fileName.toString())
                    DetectionResult(
                        projectName = projectName,
                        dependencyVersion = dependencyVersion,
                        matchType = if (hasDirectDependency) MatchType.DIRECT else MatchType.PROVIDER,
                        versionDelta = VersionDeltaCalculator.calculate(
                            usedVersion = dependencyVersion,
                            targetVersion = current.version,
                        ),
                    )
                }
            }
        }
        // Misses are stored too, so a root without the dependency is not re-run through the
        // provider for five seconds.
        detectionCache[projectRoot] = CachedDetection(cacheKey, result, System.nanoTime())
        return result
    }

    /**
     * A missing file gives a null stamp, so creating or deleting a lockfile also changes the key.
     */
    private fun detectionCacheKey(
        projectRoot: Path,
        current: CurrentProjectInfo,
        settings: BrilaVioSettingsState,
    ): DetectionCacheKey = DetectionCacheKey(
        targetName = current.name,
        targetVersion = current.version,
        searchProvider = settings.searchProvider,
        packageJson = fileStamp(projectRoot.resolve("package.json")),
        yarnLock = fileStamp(projectRoot.resolve("yarn.lock")),
        packageLock = fileStamp(projectRoot.resolve("package-lock.json")),
        pnpmLock = fileStamp(projectRoot.resolve("pnpm-lock.yaml")),
    )

    /**
     * Any failure, including a missing file, yields null. The stamp is the pair of modification
     * time and size.
     */
    private fun fileStamp(path: Path): FileStamp? {
        return runCatching {
            val attributes = Files.readAttributes(path, BasicFileAttributes::class.java)
            FileStamp(attributes.lastModifiedTime(), attributes.size())
        }.getOrNull()
    }

    /**
     * Returns the first section, in DependencyKind.sections order, that lists the target. A
     * non-object section is skipped.
     */
    private fun findDeclaredDependencyVersion(packageJson: JsonNode, targetName: String): String? {
        DependencyKind.sections.keys.forEach { section ->
            val dependencies = packageJson.path(section)
            if (dependencies.isObject && dependencies.has(targetName)) {
                return dependencies.path(targetName).asText("unknown")
            }
        }
        return null
    }

    /**
     * runInterruptible lets coroutine cancellation interrupt the blocking process wait. An empty
     * command, a failed run or blank output all count as no match.
     */
    private suspend fun providerMatches(projectRoot: Path, targetName: String, provider: String): Boolean {
        return try {
            runInterruptible {
                val command = ProviderCommandBuilder.build(searchProviderResolver.resolve(provider), targetName)
                if (command.isEmpty()) {
                    false
                } else {
                    val result = ExternalProcessRunner.run(
                        command = command,
                        workingDirectory = projectRoot,
                        timeoutSeconds = PROCESS_TIMEOUT_SECONDS,
                        drainTimeoutSeconds = PROCESS_OUTPUT_TIMEOUT_SECONDS,
                        sanitizeForCredentials = false,
                    )
                    // Any non-blank output on success is treated as a hit; the output is not
                    // parsed further.
                    result.isSuccess && result.output.isNotBlank()
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation still reaches the surrounding scope instead of being
            // swallowed by the Throwable catch below.
            throw error
        } catch (error: Throwable) {
            // Other failures count as no match and are logged only at debug level.
            logger.debug("Provider execution failed for $provider", error)
            false
        }
    }

    /**
     * linkedDependency is set only by the linked branch of scanDependencyMatches; detectDependency
     * leaves it null.
     */
    internal data class DetectionResult(
        val projectName: String,
        val dependencyVersion: String,
        val matchType: MatchType,
        val versionDelta: VersionDelta,
        val linkedDependency: LinkedDependencyInfo? = null,
    )

    /**
     * Data-class equality makes any change to the target, the provider or a file stamp a cache
     * miss.
     */
    private data class DetectionCacheKey(
        val targetName: String,
        val targetVersion: String,
        val searchProvider: String,
        val packageJson: FileStamp?,
        val yarnLock: FileStamp?,
        val packageLock: FileStamp?,
        val pnpmLock: FileStamp?,
    )

    /**
     * result may be null to record a miss. createdAtNanos comes from System.nanoTime, so it is
     * meaningful only as a difference within one JVM.
     */
    private data class CachedDetection(
        val key: DetectionCacheKey,
        val result: DetectionResult?,
        val createdAtNanos: Long,
    )

    /**
     * Two stamps are equal only when both modification time and size match.
     */
    private data class FileStamp(
        val modifiedAt: FileTime,
        val size: Long,
    )

    private data class ParsedManifest(
        val packageName: String,
        val packageVersion: String,
        val dependencies: List<DeclaredDependency>,
    )

    private data class CachedManifest(
        val stamp: FileStamp,
        val manifest: ParsedManifest,
    )

    companion object {
        /**
         * Upper bound for the whole search command.
         */
        private const val PROCESS_TIMEOUT_SECONDS = 30L
        /**
         * Grace period for collecting the remaining output once the command has ended.
         */
        private const val PROCESS_OUTPUT_TIMEOUT_SECONDS = 5L
        /**
         * Five seconds, expressed in nanoseconds to match System.nanoTime.
         */
        private const val PROVIDER_CACHE_TTL_NANOS = 5 * 1_000_000_000L
    }
}
