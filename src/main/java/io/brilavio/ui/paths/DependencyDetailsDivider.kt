/*
 * Fills the split-pane divider with the pane's background and draws one scaled, theme-coloured
 * line across its middle, replacing the default divider look.
 */
package io.brilavio.ui.paths

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import java.awt.Graphics
import javax.swing.plaf.basic.BasicSplitPaneDivider
import javax.swing.plaf.basic.BasicSplitPaneUI

@Suppress("LeakingThis")
internal class DependencyDetailsDivider(ui: BasicSplitPaneUI) : BasicSplitPaneDivider(ui) {
    init {
        border = JBUI.Borders.empty()
    }

    override fun paint(graphics: Graphics) {
        graphics.color = splitPane.background
        graphics.fillRect(0, 0, width, height)

        graphics.color = JBColor.namedColor(
            "Separator.separatorColor",
            JBColor(0xd0d0d0, 0x3c3f41),
        )
        // Centres the line: a height of 7 at scale 1 gives y = (7 - 1) / 2 = 3, which leaves three
        // pixels above and three below.
        val separatorY = (height - JBUI.scale(1)) / 2
        graphics.fillRect(0, separatorY, width, JBUI.scale(1))
    }
}
