/*
 * Shows XML-escaped text as an HTML label whose width is capped at a scaled 600, so wider text
 * wraps and the reported height grows to fit the wrapped lines.
 */
package io.brilavio.ui.settings

import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import javax.swing.text.View
import kotlin.math.ceil

/** Descriptive HTML label that wraps once it would grow past a maximum width. */
internal class NonSelectableWrappingLabel(text: String) :
    JBLabel("<html>${StringUtil.escapeXmlEntities(text)}</html>") {
    override fun getPreferredSize(): Dimension {
        val naturalSize = super.getPreferredSize()
        val maximumWidth = JBUI.scale(MAX_COMMENT_WIDTH)
        if (naturalSize.width <= maximumWidth) return naturalSize

        // Swing keeps the label's HTML view under the "html" client property. Sizing that view to
        // the capped width and reading its vertical span, rounded up, gives the wrapped height;
        // without a view, the natural height is kept.
        val htmlView = getClientProperty("html") as? View ?: return Dimension(maximumWidth, naturalSize.height)
        htmlView.setSize(maximumWidth.toFloat(), 0f)
        return Dimension(maximumWidth, ceil(htmlView.getPreferredSpan(View.Y_AXIS).toDouble()).toInt())
    }

    /**
     * A zero minimum width lets layouts narrow the label, while its height stays the preferred
     * one.
     */
    override fun getMinimumSize(): Dimension = Dimension(0, preferredSize.height)

    private companion object {
        private const val MAX_COMMENT_WIDTH = 600
    }
}
