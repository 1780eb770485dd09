/*
 * Fixes the tab order; each ordinal doubles as its tab index.
 */
package io.brilavio.ui

enum class DependencyToolWindowTab(val titleKey: String) {
    DEPENDENCIES("mode.consumer"), USED_BY("tab.results"), JOURNAL("tab.console")
}
