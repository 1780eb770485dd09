// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): JBList, a JList that shows its empty text while its model is empty.
// Written from the plug-in's calls.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JList
import javax.swing.JViewport
import javax.swing.ListModel

class JBList<E>(model: ListModel<E>) : JList<E>(model) {
    val emptyText: StatusText = StatusText(this) { this.model.size == 0 }

    /** An empty list fills its viewport, so the empty text has room to show. */
    override fun getScrollableTracksViewportHeight(): Boolean =
        (model.size == 0 && parent is JViewport) || super.getScrollableTracksViewportHeight()

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        emptyText.paint(g)
    }
}
