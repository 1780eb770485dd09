/*
 * Layers an action component over a tabbed pane and pins it to the top-right corner. On each
 * layout it estimates the tab strip's width from title text, icon width and a fixed allowance per
 * tab. If that width plus the action and margins exceeds the pane width, the tabs are pushed below
 * the action. Otherwise, with centerInTabRow set, the tabs are laid out first to find the selected
 * tab's row centre, and the action is aligned to it. A hidden or zero-size action gets zero
 * height.
 */
package io.brilavio.ui.components

import com.intellij.ui.components.JBTabbedPane
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JLayeredPane

/** Tabbed pane with an action in its top-right corner; moves the tabs below the action when they would overlap, optionally centering the action on the tab row. */
class CornerActionTabbedPane(
    private val tabs: JBTabbedPane,
    private val action: JComponent,
    private val centerInTabRow: Boolean = false,
    private val rightInset: Int = JBUI.scale(6)
) : JLayeredPane() {
    init {
        add(tabs); setLayer(tabs, DEFAULT_LAYER)
        // DRAG_LAYER sits above DEFAULT_LAYER, so the action paints over the tab headers.
        add(action); setLayer(action, DRAG_LAYER); moveToFront(action)
    }
    override fun doLayout() {
        val preferred = action.preferredSize
        val metrics = tabs.getFontMetrics(tabs.font)
        // This is an estimate, not the real tab bounds; two 60-pixel titles without icons give
        // 60+32+60+32 = 184 at scale 1.
        val tabsWidth = (0 until tabs.tabCount).sumOf { index ->
            metrics.stringWidth(tabs.getTitleAt(index)) + (tabs.getIconAt(index)?.iconWidth ?: 0) + JBUI.scale(32)
        }
        // With tabsWidth 184, an action 100 wide, inset 6 and margin 12, the total is 302, so a
        // width of 300 stacks.
        val stacked = action.isVisible && preferred.width > 0 && preferred.height > 0 &&
            tabsWidth + preferred.width + rightInset + JBUI.scale(12) > width
        var tabsY = if (stacked) preferred.height + JBUI.scale(4) else 0
        tabs.setBounds(0, tabsY, width, (height - tabsY).coerceAtLeast(0))
        var actionY = if (centerInTabRow) 0 else JBUI.scale(2)
        // The tabs are laid out here so that getBoundsAt reflects the bounds just set.
        if (action.isVisible && preferred.width > 0 && preferred.height > 0 && centerInTabRow && !stacked && tabs.tabCount > 0) {
            tabs.doLayout()
            // coerceAtLeast(0) maps a missing selection (-1) to the first tab.
            val bounds = tabs.getBoundsAt(tabs.selectedIndex.coerceAtLeast(0))
            val rowCenter = bounds.y + bounds.height / 2
            // An action taller than the row shifts the tabs down; with action height 30 and row
            // centre 10, tabsY is 5 and actionY is 5+10-15 = 0.
            tabsY = (preferred.height / 2 - rowCenter).coerceAtLeast(0)
            tabs.setBounds(0, tabsY, width, (height - tabsY).coerceAtLeast(0))
            actionY = tabsY + rowCenter - preferred.height / 2
        }
        // x is clamped at 0 and the width capped at width minus inset, so a narrow pane keeps the
        // action's left edge inside the pane.
        action.setBounds((width - preferred.width - rightInset).coerceAtLeast(0), actionY, preferred.width.coerceAtMost((width - rightInset).coerceAtLeast(0)), if (action.isVisible && preferred.width > 0 && preferred.height > 0) preferred.height else 0)
        // Front order is re-applied after the bounds change.
        moveToFront(action)
    }
    override fun getPreferredSize(): Dimension {
        val contentSize = tabs.preferredSize
        // The width leaves room for the action plus a 12-pixel margin; the height comes from the
        // tabs alone.
        return Dimension(maxOf(contentSize.width, action.preferredSize.width + JBUI.scale(12)), contentSize.height)
    }
    /**
     * The minimum size is the tabs' own, with no space reserved for the action.
     */
    override fun getMinimumSize(): Dimension = tabs.minimumSize
}
