/*
 * How an installed version compares to the latest available one.
 */
package io.brilavio.model

enum class VersionDelta { UP_TO_DATE, AHEAD, PATCH_BEHIND, MINOR_BEHIND, MAJOR_BEHIND, UNKNOWN }
