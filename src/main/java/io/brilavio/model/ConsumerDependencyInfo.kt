/*
 * Describes one dependency as a consumer project sees it: its sections, reference, registry state,
 * versions, dist-tags, local projects, resolutions and an optional graph.
 */
package io.brilavio.model

import java.nio.file.Path

/**
 * originSections defaults to sections, and resolutionManifest defaults to package.json under
 * ownerRoot, so both depend on earlier parameters.
 */
data class ConsumerDependencyInfo(
    val ownerRoot: Path,
    val sections: Set<String>,
    val reference: String,
    val registryName: String?,
    val resolvedVersions: Set<String> = emptySet(),
    val localProjects: List<LocalDependencyProject> = emptyList(),
    val registryState: RegistryLoadState = RegistryLoadState.LOADING,
    val availableVersions: List<String> = emptyList(),
    val distTags: Map<String, String> = emptyMap(),
    val registryDiagnostic: String = "",
    val localProjectsScanned: Boolean = true,
    val resolutions: List<ConsumerResolution> = emptyList(),
    val direct: Boolean = true,
    val graph: ConsumerDependencyGraph? = null,
    val lockfileNodeIds: Set<String> = emptySet(),
    val relationInferred: Boolean = false,
    val originSections: Set<String> = sections,
    val resolutionManifest: Path = ownerRoot.resolve("package.json")
) {
    /**
     * Null whenever distTags has no "latest" key, as with the default empty map.
     */
    val latestVersion: String?
        get() = distTags["latest"]
}
