/*
 * Holds the settings as one immutable value that kotlinx.serialization can encode and decode.
 * Every field has a default, so decoding fills in any field the stored form omits. Because all
 * fields are val, changing a setting means building a new instance, for example with copy().
 */
package io.brilavio.services

import io.brilavio.configuration.VersionDisplayMode
import io.brilavio.model.ConfiguredActionState
import kotlinx.serialization.Serializable

/**
 * With the default versionPostfixRegex, "1.2.3-beta" matches "-beta" and captures "beta".
 */
@Serializable
data class BrilaVioSettingsState(
    val projectsRootDirectory: String = "",
    val excludedDirectories: List<String> = emptyList(),
    val projectDiscoveryDepth: Int = 3,
    val searchProvider: String = "auto",
    val includeUntrackedFilesInDirty: Boolean = true,
    val skipLargeScanConfirmation: Boolean = false,
    val confirmNpmPublish: Boolean = true,
    val npmPublishCommand: String = "",
    val npmPublishTagRegex: String = "",
    val versionPostfixRegex: String = "[-+](.+)$",
    val versionDisplayMode: VersionDisplayMode = VersionDisplayMode.SEMVER_AND_TAG,
    val autoInstallOnBranchSwitch: Boolean = false,
    val registryParallelRequests: Int = 12,
    val maxGraphPaths: Int = 100,
    val maxGraphCycles: Int = 50,
    val maxGraphDepth: Int = 32,
    val maxGraphTraversalSteps: Int = 10_000,
    val actions: List<ConfiguredActionState> = emptyList()
)
