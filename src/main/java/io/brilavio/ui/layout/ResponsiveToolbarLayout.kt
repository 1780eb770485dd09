/*
 * Lays out a toolbar row in which one chosen primary component takes whatever width the secondary
 * controls leave. When the width is too small, it stacks the primary above wrapped rows of
 * controls instead. All three LayoutManager entry points go through layoutSize under the
 * container's tree lock, which either only measures or also sets bounds. The wide and stacked
 * branches share layoutControlRows and the place helper for vertical centering.
 */
package io.brilavio.ui.layout

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

/**
 * Places one primary control ahead of secondary controls when there is room, and moves
 * the secondary controls onto wrapping rows below it when the container is narrower than
 * [minimumPrimaryWidth] plus those controls.
 */
internal class ResponsiveToolbarLayout(
    private val primaryComponent: Component,
    private val minimumPrimaryWidth: Int,
    private val horizontalGap: Int,
    private val verticalGap: Int,
) : LayoutManager {

    /**
     * Components are not tracked here; every pass reads the container's current visible children,
     * and the primary is fixed at construction.
     */
    override fun addLayoutComponent(name: String?, component: Component?) = Unit

    override fun removeLayoutComponent(component: Component?) = Unit

    override fun preferredLayoutSize(parent: Container): Dimension = synchronized(parent.treeLock) {
        // A container that has no size yet (width 0) is measured at its natural single-row width
        // rather than at zero.
        layoutSize(parent, parent.width.takeIf { it > 0 }, applyBounds = false)
    }

    override fun minimumLayoutSize(parent: Container): Dimension = synchronized(parent.treeLock) {
        // Measures at an outer width of minimumPrimaryWidth, and insets are still subtracted from
        // it before the wide test.
        layoutSize(parent, minimumPrimaryWidth, applyBounds = false)
    }

    override fun layoutContainer(parent: Container) {
        synchronized(parent.treeLock) {
            layoutSize(parent, parent.width, applyBounds = true)
        }
    }

    private fun layoutSize(parent: Container, targetWidth: Int?, applyBounds: Boolean): Dimension {
        val insets = parent.insets
        val components = parent.components.filter(Component::isVisible)
        // The primary counts only if it is a visible child; otherwise every visible child is
        // treated as a control and laid out in wrapping rows.
        val primary = components.takeIf { it.contains(primaryComponent) }?.let { primaryComponent }
        val controls = components.filterNot { it === primary }
        val primarySize = primary?.preferredSize ?: Dimension()
        // Gaps fall only between controls, so n controls add n-1 gaps and an empty list adds none.
        val controlWidth = controls.sumOf { it.preferredSize.width } +
            horizontalGap * (controls.size - 1).coerceAtLeast(0)
        val naturalInnerWidth = primarySize.width +
            (if (primary != null && controls.isNotEmpty()) horizontalGap else 0) +
            controlWidth
        val innerWidth = targetWidth?.let { (it - insets.left - insets.right).coerceAtLeast(0) }
            ?: naturalInnerWidth
        // Example: minimumPrimaryWidth 200, gap 8 and controls of 80 and 60 give controlWidth 148,
        // so the row stays wide only while innerWidth is at least 356.
        val wide = primary != null && (
            controls.isEmpty() || innerWidth >= minimumPrimaryWidth + horizontalGap + controlWidth
            )

        val height = when {
            primary == null -> layoutControlRows(controls, innerWidth, insets.left, insets.top, applyBounds)
            wide -> layoutWideRow(primary, controls, innerWidth, controlWidth, insets.left, insets.top, applyBounds)
            else -> {
                // In the stacked case, the primary spans the full inner width at its preferred
                // height, and the controls wrap beneath it after one vertical gap.
                if (applyBounds) primary.setBounds(insets.left, insets.top, innerWidth, primarySize.height)
                val controlTop = insets.top + primarySize.height + if (controls.isEmpty()) 0 else verticalGap
                val controlsHeight = layoutControlRows(
                    controls = controls,
                    innerWidth = innerWidth,
                    left = insets.left,
                    top = controlTop,
                    applyBounds = applyBounds,
                )
                // The else branch is verticalGap plus controlsHeight, so with no controls only the
                // primary's height counts.
                primarySize.height + if (controls.isEmpty()) 0 else verticalGap + controlsHeight
            }
        }

        // A given target width is reported as is; only a missing one falls back to the natural
        // width plus insets.
        return Dimension(
            targetWidth ?: (naturalInnerWidth + insets.left + insets.right),
            height + insets.top + insets.bottom,
        )
    }

    private fun layoutWideRow(
        primary: Component,
        controls: List<Component>,
        innerWidth: Int,
        controlWidth: Int,
        left: Int,
        top: Int,
        applyBounds: Boolean,
    ): Int {
        // Every component in the wide row shares the tallest preferred height, and place centers
        // the shorter ones within it.
        val rowHeight = (listOf(primary) + controls).maxOfOrNull { it.preferredSize.height } ?: 0
        val gap = if (controls.isEmpty()) 0 else horizontalGap
        // The primary absorbs the slack: at innerWidth 400 with controls of 80 and 60 and gap 8,
        // it gets 400 - 148 - 8 = 244, never below zero.
        val primaryWidth = (innerWidth - controlWidth - gap).coerceAtLeast(0)
        if (applyBounds) {
            primary.place(left, top, primaryWidth, rowHeight)
            var x = left + primaryWidth + gap
            controls.forEach { component ->
                val size = component.preferredSize
                component.place(x, top, size.width, rowHeight)
                x += size.width + horizontalGap
            }
        }
        return rowHeight
    }

    private fun layoutControlRows(
        controls: List<Component>,
        innerWidth: Int,
        left: Int,
        top: Int,
        applyBounds: Boolean,
    ): Int {
        if (controls.isEmpty()) return 0
        val rows = mutableListOf<MutableList<Pair<Component, Dimension>>>()
        var row = mutableListOf<Pair<Component, Dimension>>()
        var rowWidth = 0
        controls.forEach { component ->
            val size = component.preferredSize.let { Dimension(it.width.coerceAtMost(innerWidth), it.height) }
            val nextWidth = rowWidth + size.width + if (row.isEmpty()) 0 else horizontalGap
            // A row always accepts its first control. Example with innerWidth 150 and gap 8:
            // widths 80 and 60 share a row at 148, and a third control of 50 would reach 206, so
            // it starts a new row.
            if (row.isNotEmpty() && nextWidth > innerWidth) {
                rows += row
                row = mutableListOf()
                rowWidth = 0
            }
            row += component to size
            rowWidth += size.width + if (row.size == 1) 0 else horizontalGap
        }
        rows += row

        var y = top
        rows.forEachIndexed { index, controlRow ->
            val rowHeight = controlRow.maxOf { it.second.height }
            if (applyBounds) {
                var x = left
                controlRow.forEach { (component, size) ->
                    component.place(x, y, size.width, rowHeight)
                    x += size.width + horizontalGap
                }
            }
            y += rowHeight
            // Vertical gaps go only between rows, so the result is the sum of the row heights plus
            // one gap fewer than the number of rows.
            if (index < rows.lastIndex) y += verticalGap
        }
        return y - top
    }

    private fun Component.place(x: Int, rowTop: Int, width: Int, rowHeight: Int) {
        // A component is never taller than its row and is centered in it; for example, height 20
        // in a row of 30 sits 5 pixels down.
        val height = preferredSize.height.coerceAtMost(rowHeight)
        setBounds(x, rowTop + (rowHeight - height) / 2, width, height)
    }
}
