// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): JBTable, a JTable that shows its empty text
// while it has no rows. Written from the plug-in's calls.
package com.intellij.ui.table

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTable
import javax.swing.JViewport
import javax.swing.table.TableModel

open class JBTable(model: TableModel) : JTable(model) {
    val emptyText: StatusText = StatusText(this) { rowCount == 0 }

    /** An empty table fills its viewport, so the empty text has room to show. */
    override fun getScrollableTracksViewportHeight(): Boolean =
        (rowCount == 0 && parent is JViewport) || super.getScrollableTracksViewportHeight()

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        emptyText.paint(g)
    }
}
