/*
 * Flows visible children left to right, wrapping when the next one would pass the inner width, and
 * centers each row's children vertically on that row's tallest height. Measuring and laying out
 * share layoutSize. A row's bounds are held back until the row ends, because its height is only
 * known then. The trailing component, when visible, is pushed to the right edge of whichever row
 * it lands in.
 */
package io.brilavio.ui.layout

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import java.awt.Rectangle

/**
 * A left-to-right wrapping layout. Components are vertically centered within their row,
 * and an optional trailing component is aligned to the right edge of the row it lands in.
 */
internal class WrappingRowLayout(
    private val horizontalGap: Int,
    private val verticalGap: Int,
    private val trailingComponent: Component? = null,
) : LayoutManager {

    override fun addLayoutComponent(name: String?, component: Component?) = Unit

    override fun removeLayoutComponent(component: Component?) = Unit

    override fun preferredLayoutSize(parent: Container): Dimension = synchronized(parent.treeLock) {
        // When this container has no width yet, the enclosing container's width is tried so the
        // height reflects real wrapping; with neither, everything is measured as one row.
        val targetWidth = parent.width.takeIf { it > 0 } ?: parent.parent?.width?.takeIf { it > 0 }
        layoutSize(parent, targetWidth, applyBounds = false)
    }

    override fun minimumLayoutSize(parent: Container): Dimension = synchronized(parent.treeLock) {
        // Measures at the widest minimum width among visible children, and layoutSize caps
        // preferred widths above that to it.
        val widestMinimumWidth = parent.components
            .filter(Component::isVisible)
            .maxOfOrNull { it.minimumSize.width }
            ?: 0
        layoutSize(parent, widestMinimumWidth, applyBounds = false)
    }

    override fun layoutContainer(parent: Container) {
        synchronized(parent.treeLock) {
            layoutSize(parent, parent.width, applyBounds = true)
        }
    }

    private fun layoutSize(parent: Container, targetWidth: Int?, applyBounds: Boolean): Dimension {
        val insets = parent.insets
        val components = parent.components.filter(Component::isVisible)
        val intrinsicWidth = components.sumOf { it.preferredSize.width } +
            (components.size - 1).coerceAtLeast(0) * horizontalGap
        val innerWidth = targetWidth?.let { (it - insets.left - insets.right).coerceAtLeast(0) }
            ?: intrinsicWidth
        // With no visible children, only the insets contribute to the size.
        if (components.isEmpty()) {
            return Dimension(targetWidth ?: (insets.left + insets.right), insets.top + insets.bottom)
        }

        var x = insets.left
        var y = insets.top
        var rowHeight = 0
        val row = mutableListOf<Pair<Component, Rectangle>>()

        // Applies the stored bounds using the now-final row height, centering each component
        // vertically, then empties the row for the next one.
        fun finishRow() {
            if (applyBounds) {
                row.forEach { (component, bounds) ->
                    component.setBounds(bounds.x, y + (rowHeight - bounds.height) / 2, bounds.width, bounds.height)
                }
            }
            row.clear()
        }

        components.forEach { component ->
            val size = component.preferredSize
            val width = size.width.coerceAtMost(innerWidth)
            // A component that starts a row never wraps, so every row holds at least one
            // component.
            if (x > insets.left && x + width > insets.left + innerWidth) {
                finishRow()
                x = insets.left
                y += rowHeight + verticalGap
                rowHeight = 0
            }

            // The trailing component jumps to the right edge after the wrap check; x then passes
            // that edge, so a following component of positive width starts a new row.
            if (component === trailingComponent) x = insets.left + innerWidth - width
            row += component to Rectangle(x, 0, width, size.height)
            x += width + horizontalGap
            rowHeight = maxOf(rowHeight, size.height)
        }
        finishRow()

        // y is the top of the last row, and earlier rows and gaps are already in it, so adding the
        // last row's height gives the content height.
        val contentHeight = y - insets.top + rowHeight
        return Dimension(
            targetWidth ?: (intrinsicWidth + insets.left + insets.right),
            contentHeight + insets.top + insets.bottom,
        )
    }
}
