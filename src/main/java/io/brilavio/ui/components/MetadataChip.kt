/*
 * Shows a small label that paints a rounded, tone-colored background behind its own text and icon.
 * showStatus sets the text, icon, tone and tooltip and makes the chip visible, while hideStatus
 * clears it and hides it. The size overrides fix the height to a single value. paintComponent
 * draws the background first and then lets the label draw its text on top.
 */
package io.brilavio.ui.components

import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon
import kotlin.math.max

/**
 * Compact text badge drawn on a rounded, tone-colored background.
 */
open class MetadataChip : JBLabel() {
    /**
     * paintComponent reads this tone for the fill and border colors, while showStatus applies its
     * foreground color directly.
     */
    private var tone: MetadataChipTone = MetadataChipTone.NEUTRAL

    init {
        // Left transparent so that the label's own rectangular background does not cover the
        // rounded corners.
        isOpaque = false
        border = JBUI.Borders.empty(3, 8)
        iconTextGap = JBUI.scale(5)
        font = UIUtil.getLabelFont(UIUtil.FontSize.SMALL)
    }

    fun showStatus(
        text: String,
        icon: Icon? = null,
        tone: MetadataChipTone = MetadataChipTone.NEUTRAL,
        toolTip: String? = null
    ) {
        this.text = text
        this.icon = icon
        this.tone = tone
        toolTipText = toolTip
        foreground = tone.foreground
        isVisible = true
        revalidate()
        repaint()
    }

    fun hideStatus() {
        // The tone and foreground are kept here, and the next showStatus replaces them.
        text = ""
        icon = null
        toolTipText = null
        isVisible = false
        revalidate()
    }

    override fun getPreferredSize(): Dimension {
        val preferred = super.getPreferredSize()
        // The height is the font's line height plus the border insets, with a scaled floor of 22.
        // For example, a 16px line plus 3 + 3 gives 22.
        val textHeight = getFontMetrics(font).height + insets.top + insets.bottom
        return Dimension(preferred.width, max(textHeight, JBUI.scale(MINIMUM_HEIGHT)))
    }

    /**
     * The minimum and maximum sizes reuse the preferred height, so layouts cannot stretch or
     * squash the chip vertically.
     */
    override fun getMinimumSize(): Dimension = super.getMinimumSize().apply { height = preferredSize.height }

    override fun getMaximumSize(): Dimension = super.getMaximumSize().apply { height = preferredSize.height }

    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val arc = JBUI.scale(8)
            // Subtracting one keeps the border stroke inside the bounds, and the coercion prevents
            // a negative size when the chip has no size yet.
            val chipWidth = (width - 1).coerceAtLeast(0)
            val chipHeight = (height - 1).coerceAtLeast(0)

            g.color = tone.background
            g.fillRoundRect(0, 0, chipWidth, chipHeight, arc, arc)
            g.color = tone.border
            g.drawRoundRect(0, 0, chipWidth, chipHeight, arc, arc)
        } finally {
            g.dispose()
        }

        // The label paints last so its text and icon land on top, using the original graphics
        // because the copy has already been disposed.
        super.paintComponent(graphics)
    }

    private companion object {
        const val MINIMUM_HEIGHT = 22
    }
}
