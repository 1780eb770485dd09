/*
 * Resize listener that revalidates a panel and its parent when the panel's actual height differs
 * from its preferred height.
 */
package io.brilavio.ui

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.JPanel

class FiltersPanelResizeListener(private val panel: JPanel) : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent) {
        // Matching heights skip the relayout entirely.
        if (panel.height != panel.preferredSize.height) {
            panel.revalidate()
            panel.parent?.revalidate()
        }
    }
}
