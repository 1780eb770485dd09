/*
 * Hosts a component of view actions inside a table header that lays out its children by hand,
 * pinning the actions to the right edge or moving them elsewhere. In list mode every layout pass
 * measures the column labels and, if the actions would overlap them, moves the actions into the
 * `overflow` panel. Otherwise they stay in the header. `showTreeActions` with a panel switches to
 * tree mode, which parks the actions in that panel and stops layout from moving them.
 * `getPreferredSize` grows the header height to fit the actions only while the header holds them.
 */
package io.brilavio.ui.components

import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.border.Border
import javax.swing.border.CompoundBorder
import javax.swing.table.JTableHeader
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableColumnModel

/** Header of the results table that hosts the view actions and moves them to an overflow panel when they would overlap the column labels. */
internal class ResultsTableHeader(model: TableColumnModel, val actions: JComponent) : JTableHeader(model) {
  val overflow = JPanel(BorderLayout()).apply { isVisible = false }
  private var listMode = true

  init {
    // With no layout manager, the `doLayout` override below is the only thing that positions the
    // actions, through `setBounds`.
    layout = null
    val nativeRenderer = defaultRenderer
    defaultRenderer = TableCellRenderer { table, value, selected, focused, row, column ->
      val renderer = nativeRenderer.getTableCellRendererComponent(table, value, selected, focused, row, column)
      (renderer as? JLabel)?.apply {
        horizontalAlignment = SwingConstants.LEADING
        // The type check keeps a reused label from being wrapped in another padded border on every
        // render call.
        if (border !is PaddedHeaderBorder) border = PaddedHeaderBorder(border)
      }
      renderer
    }
    add(actions)
  }
  private fun actionsOverlapLabels(): Boolean {
    // Before the first layout the width is zero, so the actions stay in the header rather than
    // overflowing.
    if (width <= 0) return false
    // Finds the right edge of the furthest label plus 12 scaled pixels. For example, a label 80
    // wide at x 100 gives 192; with actions 60 wide, 192 + 60 + 8 = 260 exceeds a width of 250, so
    // the actions overflow.
    val labelsRight = (0 until columnModel.columnCount).maxOfOrNull { index ->
      val column = columnModel.getColumn(index)
      val value = column.headerValue
      if (value == null || value.toString().isBlank()) return@maxOfOrNull 0
      val renderer = column.headerRenderer ?: defaultRenderer
      val component = renderer.getTableCellRendererComponent(table, value, false, false, -1, index)
      getHeaderRect(index).x + component.preferredSize.width + JBUI.scale(12)
    } ?: 0
    return labelsRight + actions.preferredSize.width + JBUI.scale(8) > width
  }

  fun showTreeActions(slot: JPanel?) {
    listMode = slot == null
    // A null slot returns to list mode and re-runs placement; a panel slot receives the actions on
    // its east side.
    slot?.let(::moveActions) ?: run { placeActions() }
  }

  private fun moveActions(target: JComponent) {
    // The actions are opaque only inside the header, where they paint over the column labels
    // behind them.
    actions.isOpaque = target === this
    if (actions.parent !== target) {
      actions.parent?.let {
        it.remove(actions)
        it.revalidate()
        it.repaint()
      }
      if (target === this) add(actions) else target.add(actions, BorderLayout.EAST)
      target.revalidate(); target.repaint()
    }
    // The overflow panel is visible only while it holds the actions.
    overflow.isVisible = actions.parent === overflow
  }

  private fun placeActions() {
    moveActions(if (actionsOverlapLabels()) overflow else this)
    if (actions.parent === this) {
      val preferred = actions.preferredSize
      actions.isOpaque = true
      actions.background = background
      // Right-aligns the actions at full header height, clamped so they never start left of zero
      // or grow wider than the header.
      actions.setBounds((width - preferred.width).coerceAtLeast(0), 0, minOf(width, preferred.width), height)
    }
  }
  override fun getPreferredSize(): Dimension {
    val base = super.getPreferredSize()
    return if (actions.parent === this) Dimension(base.width, maxOf(base.height, actions.preferredSize.height)) else base
  }

  override fun doLayout() {
    // In tree mode layout leaves the actions wherever `showTreeActions` put them.
    if (listMode) placeActions()
  }

  private class PaddedHeaderBorder(nativeBorder: Border?) :
    CompoundBorder(nativeBorder, JBUI.Borders.emptyLeft(6))
}
