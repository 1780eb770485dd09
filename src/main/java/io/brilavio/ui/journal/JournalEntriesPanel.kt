/*
 * A scrollable container for journal entries that shows an empty-state message. It always matches
 * the viewport width, and it stretches to the viewport height only when its own preferred height
 * is smaller, so short lists fill the view and long ones scroll.
 */
package io.brilavio.ui.journal

import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.util.ui.JBUI
import io.brilavio.BrilaVioBundle
import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.JViewport
import javax.swing.Scrollable
import javax.swing.SwingConstants

class JournalEntriesPanel : JBPanelWithEmptyText(), Scrollable {
  init {
    emptyText.text = BrilaVioBundle.message("journal.empty")
  }

  override fun getPreferredScrollableViewportSize(): Dimension = preferredSize

  override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int =
    JBUI.scale(16)

  /**
   * A block step scrolls by one full visible page along the given orientation.
   */
  override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int =
    if (orientation == SwingConstants.VERTICAL) visibleRect.height else visibleRect.width

  override fun getScrollableTracksViewportWidth(): Boolean = true

  override fun getScrollableTracksViewportHeight(): Boolean =
    (parent as? JViewport)?.let { preferredSize.height < it.height } ?: false
}
