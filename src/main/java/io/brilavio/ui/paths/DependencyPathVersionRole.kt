/*
 * Marks where a row sits on a path; this steers the renderer's fonts and colours.
 */
package io.brilavio.ui.paths

enum class DependencyPathVersionRole {
    SOURCE_PROJECT,
    INTERMEDIATE,
    TARGET_PACKAGE,
}
