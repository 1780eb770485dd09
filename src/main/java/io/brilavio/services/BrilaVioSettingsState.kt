/*
 * Holds the settings as one immutable value that kotlinx.serialization can encode and decode.
 * Every field has a default, so decoding fills in any field the stored form omits. Because all
 * fields are val, changing a setting means building a new instance, for example with copy().
 */
package io.brilavio.services

import io.brilavio.configuration.GraphLimitPolicy
import io.brilavio.configuration.RegistryRequestPolicy
import io.brilavio.configuration.VersionDisplayMode
import io.brilavio.model.ConfiguredActionState
import io.brilavio.services.scanning.NpmProjectDiscovery
import kotlinx.serialization.Serializable

/**
 * With the default versionPostfixRegex, "1.2.3-beta" matches "-beta" and captures "beta".
 */
@Serializable
data class BrilaVioSettingsState(
    val projectsRootDirectory: String = "",
    val excludedDirectories: List<String> = emptyList(),
    val projectDiscoveryDepth: Int = NpmProjectDiscovery.DEFAULT_DEPTH,
    val searchProvider: String = "auto",
    val includeUntrackedFilesInDirty: Boolean = true,
    val skipLargeScanConfirmation: Boolean = false,
    val confirmNpmPublish: Boolean = true,
    val npmPublishCommand: String = "",
    val npmPublishTagRegex: String = "",
    val versionPostfixRegex: String = "[-+](.+)$",
    val versionDisplayMode: VersionDisplayMode = VersionDisplayMode.SEMVER_AND_TAG,
    val autoInstallOnBranchSwitch: Boolean = false,
    val registryParallelRequests: Int = RegistryRequestPolicy.DEFAULT_PARALLEL_REQUESTS,
    val maxGraphPaths: Int = GraphLimitPolicy.DEFAULT_PATHS,
    val maxGraphCycles: Int = GraphLimitPolicy.DEFAULT_CYCLES,
    val maxGraphDepth: Int = GraphLimitPolicy.DEFAULT_DEPTH,
    val maxGraphTraversalSteps: Int = GraphLimitPolicy.DEFAULT_TRAVERSAL_STEPS,
    val actions: List<ConfiguredActionState> = emptyList()
)
