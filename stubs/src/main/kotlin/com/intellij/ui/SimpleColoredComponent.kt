// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): SimpleColoredComponent, a component that paints an
// optional icon followed by text fragments, each in its own style and colour. Written from the plug-in's calls.
package com.intellij.ui

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.UIManager

open class SimpleColoredComponent : JComponent() {
    private class Fragment(val text: String, val attributes: SimpleTextAttributes)

    private val fragments = mutableListOf<Fragment>()
    private val ipad = Insets(1, 2, 1, 2)

    var icon: Icon? = null
        set(value) {
            field = value
            revalidate()
            repaint()
        }

    var iconTextGap: Int = 2
        set(value) {
            field = value
            revalidate()
            repaint()
        }

    /** Whether the background is painted behind the icon too. */
    var isIconOpaque: Boolean = true
    var isTransparentIconBackground: Boolean = false

    init {
        isOpaque = true
        font = UIManager.getFont("Label.font")
    }

    fun append(text: String) {
        append(text, SimpleTextAttributes.REGULAR_ATTRIBUTES)
    }

    fun append(text: String, attributes: SimpleTextAttributes) {
        fragments += Fragment(text, attributes)
        revalidate()
        repaint()
    }

    /** Drops every fragment; the icon stays. */
    fun clear() {
        fragments.clear()
        revalidate()
        repaint()
    }

    private fun baseFont(): Font = font ?: UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)

    private fun fontOf(fragment: Fragment): Font = baseFont().let { base ->
        if (fragment.attributes.fontStyle == base.style) base else base.deriveFont(fragment.attributes.fontStyle)
    }

    private fun textColor(): Color = foreground ?: UIManager.getColor("Label.foreground") ?: Color.BLACK

    override fun getPreferredSize(): Dimension {
        if (isPreferredSizeSet) return super.getPreferredSize()
        val insets = insets
        var width = insets.left + insets.right + ipad.left + ipad.right
        icon?.let { width += it.iconWidth + if (fragments.isEmpty()) 0 else iconTextGap }
        fragments.forEach { width += getFontMetrics(fontOf(it)).stringWidth(it.text) }
        val textHeight = getFontMetrics(baseFont()).height
        val height = maxOf(textHeight, icon?.iconHeight ?: 0) + insets.top + insets.bottom + ipad.top + ipad.bottom
        return Dimension(width, height)
    }

    override fun getMinimumSize(): Dimension = if (isMinimumSizeSet) super.getMinimumSize() else preferredSize

    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val insets = insets
            var x = insets.left + ipad.left
            val innerTop = insets.top + ipad.top
            val innerHeight = height - insets.top - insets.bottom - ipad.top - ipad.bottom
            val currentIcon = icon
            val textStart = x + (currentIcon?.let { it.iconWidth + iconTextGap } ?: 0)
            if (isOpaque && background != null) {
                val from = if (currentIcon != null && (!isIconOpaque || isTransparentIconBackground)) textStart else 0
                g.color = background
                g.fillRect(from, 0, width - from, height)
            }
            if (currentIcon != null) {
                currentIcon.paintIcon(this, g, x, innerTop + (innerHeight - currentIcon.iconHeight) / 2)
                x = textStart
            }
            val baseMetrics = g.getFontMetrics(baseFont())
            val baseline = innerTop + (innerHeight - baseMetrics.height) / 2 + baseMetrics.ascent
            fragments.forEach { fragment ->
                val font = fontOf(fragment)
                val metrics = g.getFontMetrics(font)
                val fragmentWidth = metrics.stringWidth(fragment.text)
                g.font = font
                // This stub marks a search match with a fixed yellow rounded box and black text,
                // whereas the platform takes the match colours from the current theme.
                if (fragment.attributes.isSearchMatch) {
                    g.color = SEARCH_MATCH_BACKGROUND
                    g.fillRoundRect(x, baseline - metrics.ascent, fragmentWidth, metrics.height, 4, 4)
                    g.color = Color.BLACK
                } else {
                    // Only the bold and italic bits and the foreground of the attributes are
                    // painted here, but the platform's SimpleTextAttributes can also carry a
                    // background colour and underline, wave or strike-out effects, which this stub
                    // cannot draw.
                    g.color = fragment.attributes.fgColor ?: textColor()
                }
                g.drawString(fragment.text, x, baseline)
                x += fragmentWidth
            }
        } finally {
            g.dispose()
        }
    }

    private companion object {
        val SEARCH_MATCH_BACKGROUND = Color(0xFFE45C)
    }
}
