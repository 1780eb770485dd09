/*
 * Rebuilds StatusText lines whenever the text changes or the owner or an ancestor is resized or
 * shown. update clears the status and measures candidate prefixes with an off-screen
 * SimpleColoredComponent in the status font. It then emits the first line as text and each later
 * one as an appended line.
 */
package io.brilavio.ui.components

import com.intellij.ui.SimpleColoredComponent
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.StatusText
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.HierarchyBoundsAdapter
import java.awt.event.HierarchyEvent
import javax.swing.JComponent

/**
 * Wraps StatusText lines to the owner's visible width, so long text does not clip at the
 * right edge. Tokens without whitespace still wrap by code point.
 */
internal class WrappedEmptyText(
    private val owner: JComponent,
    private val status: StatusText,
) {
    var text: String = ""
        set(value) {
            field = value
            update()
        }

    init {
        owner.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(event: ComponentEvent) = update()
            override fun componentShown(event: ComponentEvent) = update()
        })
        owner.addHierarchyBoundsListener(object : HierarchyBoundsAdapter() {
            override fun ancestorResized(event: HierarchyEvent) = update()
        })
    }

    private fun update() {
        status.clear()
        val available = owner.visibleRect.width
        // An owner with no visible width leaves the status empty until a later resize or show
        // event.
        if (available <= 0) return
        // 32 scaled pixels are kept as margin. If available is 20, width becomes 1, so no prefix
        // fits and every line holds a single code point.
        val width = (available - JBUI.scale(32)).coerceAtLeast(1)
        val measure = SimpleColoredComponent().apply { font = status.component.font }
        var firstLine = true
        text.lineSequence().forEach { paragraph ->
            var remaining = paragraph.trim()
            if (remaining.isEmpty()) return@forEach
            while (remaining.isNotEmpty()) {
                // This binary-searches the code-point count for the longest prefix that fits. end
                // starts one code point in, so each pass emits at least one code point even when a
                // single glyph is wider than the limit, and the loop always progresses.
                var low = 1
                var high = remaining.codePointCount(0, remaining.length)
                var end = remaining.offsetByCodePoints(0, 1)
                while (low <= high) {
                    val middle = (low + high) / 2
                    // Offsets are moved by code points, so surrogate pairs are never split.
                    val boundary = remaining.offsetByCodePoints(0, middle)
                    measure.clear()
                    measure.append(remaining.substring(0, boundary), StatusText.DEFAULT_ATTRIBUTES)
                    if (measure.preferredSize.width <= width) {
                        end = boundary
                        low = middle + 1
                    } else {
                        high = middle - 1
                    }
                }
                if (end < remaining.length) {
                    // For a mid-paragraph cut, the break moves back to the last space at or before
                    // end. For example, with "alpha beta" and a fit ending at 8, the space at 5
                    // gives "alpha", and "beta" remains.
                    val space = remaining.lastIndexOf(' ', end)
                    if (space > 0) end = space
                }
                val line = remaining.substring(0, end).trimEnd()
                if (firstLine) status.appendText(line) else status.appendLine(line)
                firstLine = false
                remaining = remaining.substring(end).trimStart()
            }
        }
        owner.repaint()
    }
}
