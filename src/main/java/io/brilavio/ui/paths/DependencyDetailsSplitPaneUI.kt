/*
 * A split-pane UI whose only change is to supply the flat custom divider instead of the default
 * one.
 */
package io.brilavio.ui.paths

import javax.swing.plaf.basic.BasicSplitPaneDivider
import javax.swing.plaf.basic.BasicSplitPaneUI

class DependencyDetailsSplitPaneUI : BasicSplitPaneUI() {
    override fun createDefaultDivider(): BasicSplitPaneDivider = DependencyDetailsDivider(this)
}
