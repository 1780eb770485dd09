/*
 * Hosts a tabbed panel in which two modes, keyed by a consumer flag, share one header slot, one
 * indicator slot in the corner of the tab row, and one journal tab. Surfaces come from the
 * supplied factory and are cached. The consumer surface is built at construction, and the other is
 * built only when its tab or journal callback is first used. Both tab changes and journal requests
 * update lastConsumer and then call showContext, which swaps the active surface's header and
 * indicator into the shared slots.
 */
package io.brilavio.ui

import com.intellij.openapi.Disposable
import com.intellij.ui.components.JBTabbedPane
import com.intellij.util.ui.JBUI

import io.brilavio.BrilaVioBundle
import io.brilavio.ui.components.CornerActionTabbedPane

import java.awt.BorderLayout

import javax.swing.JPanel

class DependencyToolWindowTabs(
    private val createSurface: (Boolean, () -> Unit, Disposable) -> DependencyToolWindowSurface
) : JPanel(BorderLayout()), Disposable {
    val tabs = JBTabbedPane()
    private val headerSlot = JPanel(BorderLayout())
    // Each mode's active-work indicator lives here, in the shared row; the active mode swaps its indicator in.
    private val progressSlot = JPanel(BorderLayout()).apply { isOpaque = false }
    private val usedBySlot = JPanel(BorderLayout())
    private val journals = JPanel(BorderLayout())
    /**
     * Holds the cached surfaces keyed by the consumer flag, so the factory runs at most once per
     * mode.
     */
    private val surfaces = LinkedHashMap<Boolean, DependencyToolWindowSurface>()
    /**
     * Records the mode last shown; while the journal tab is open, the header and indicator stay
     * those of this mode.
     */
    private var lastConsumer = true

    init {
        border = JBUI.Borders.empty(6, 8)
        val consumer = surface(true)
        tabs.addTab(BrilaVioBundle.message(DependencyToolWindowTab.DEPENDENCIES.titleKey), consumer.results)
        tabs.addTab(BrilaVioBundle.message(DependencyToolWindowTab.USED_BY.titleKey), usedBySlot)
        tabs.addTab(BrilaVioBundle.message(DependencyToolWindowTab.JOURNAL.titleKey), journals)
        tabs.addChangeListener {
            // Selecting the journal tab matches neither branch, so lastConsumer keeps its previous
            // value.
            when (tabs.selectedIndex) {
                DependencyToolWindowTab.DEPENDENCIES.ordinal -> lastConsumer = true
                DependencyToolWindowTab.USED_BY.ordinal -> lastConsumer = false
            }
            val active = surface(lastConsumer)
            // The second mode's results are mounted on its first visit only; the componentCount
            // check stops later selections from adding them twice.
            if (!lastConsumer && usedBySlot.componentCount == 0) usedBySlot.add(active.results, BorderLayout.CENTER)
            showContext(active)
        }
        add(headerSlot, BorderLayout.NORTH)
        // The active-work indicator sits in the corner of the tab row.
        add(CornerActionTabbedPane(tabs, progressSlot, true, 0), BorderLayout.CENTER)
        showContext(consumer)
    }

    private fun surface(consumer: Boolean): DependencyToolWindowSurface = surfaces.getOrPut(consumer) {
        // The callback handed to each surface switches to the journal tab with that surface's mode
        // made active.
        createSurface(consumer, { showJournal(consumer) }, this).also {
            // Only the first surface created fills the journal tab; a surface created later never
            // has its journal added.
            if (journals.componentCount == 0) journals.add(it.journal, BorderLayout.CENTER)
        }
    }

    private fun showJournal(consumer: Boolean) {
        lastConsumer = consumer
        val active = surface(consumer)
        select(DependencyToolWindowTab.JOURNAL)
        showContext(active)
    }

    fun select(tab: DependencyToolWindowTab) { tabs.selectedIndex = tab.ordinal }

    private fun showContext(surface: DependencyToolWindowSurface) {
        headerSlot.removeAll()
        headerSlot.add(surface.header, BorderLayout.CENTER)
        // Each mode brings its own indicator; a mode without one leaves the row empty.
        progressSlot.removeAll()
        surface.progress?.let { progressSlot.add(it, BorderLayout.CENTER) }
        // Revalidating and repainting makes Swing lay out the swapped children of the two slots.
        revalidate()
        repaint()
    }

    override fun dispose() = Unit
}
