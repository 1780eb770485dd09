/*
 * Chooses package manager info: a detected value wins, then the configured name, then the
 * WebStorm-detected name (both tagged WEBSTORM), and otherwise npm tagged DEFAULT, so the result
 * is non-null.
 */
package io.brilavio.services

import io.brilavio.model.PackageManagerInfo
import io.brilavio.model.PackageManagerSource

internal fun mergePackageManagerInfo(
    detected: PackageManagerInfo?,
    configuredManagerName: String?,
    detectedWebStormManagerName: String? = null,
): PackageManagerInfo? = detected ?: when {
    configuredManagerName != null -> PackageManagerInfo(configuredManagerName, null, PackageManagerSource.WEBSTORM, null)
    detectedWebStormManagerName != null -> PackageManagerInfo(detectedWebStormManagerName, null, PackageManagerSource.WEBSTORM, null)
    else -> PackageManagerInfo("npm", null, PackageManagerSource.DEFAULT, null)
}
