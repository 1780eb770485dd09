/*
 * Bundles the components one mode contributes to the tool window: a header, results, a journal and
 * an optional indicator.
 */
package io.brilavio.ui

import javax.swing.JComponent

data class DependencyToolWindowSurface(
    val header: JComponent,
    val results: JComponent,
    val journal: JComponent,
    /** The mode's active-work indicator, shown in the shared tab row while this mode is active. */
    val progress: JComponent? = null
)
