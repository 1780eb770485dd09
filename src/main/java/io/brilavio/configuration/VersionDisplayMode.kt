/*
 * Serializable enum choosing between two version display modes, encoded by constant name.
 */
package io.brilavio.configuration

import kotlinx.serialization.Serializable

@Serializable
enum class VersionDisplayMode {
    FULL,
    SEMVER_AND_TAG,
}
