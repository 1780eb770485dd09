// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): JBPanelWithEmptyText, a JPanel that shows its empty text while it holds
// no components. Written from the plug-in's calls.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JPanel

open class JBPanelWithEmptyText : JPanel() {
    val emptyText: StatusText = StatusText(this) { componentCount == 0 }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        emptyText.paint(g)
    }
}
