// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): ExtendableHTMLViewFactory, a Swing HTML view
// factory whose views the chosen extensions replace (word wrap, images fitted to the width). Written from the
// plug-in's calls.
package com.intellij.util.ui

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.Shape
import javax.swing.text.Element
import javax.swing.text.View
import javax.swing.text.html.HTMLEditorKit
import javax.swing.text.html.ImageView
import javax.swing.text.html.InlineView

class ExtendableHTMLViewFactory(private val extensions: List<Extension>) : HTMLEditorKit.HTMLFactory() {
    /** Given an element and the view made so far, returns the view to use. */
    fun interface Extension {
        fun invoke(element: Element, view: View): View
    }

    object Extensions {
        /** Lets long words break anywhere, so text wraps at the available width. */
        val WORD_WRAP: Extension = Extension { element, view ->
            if (view is InlineView) WrappingInlineView(element) else view
        }

        /** Shrinks images wider than the pane to its width, keeping their aspect ratio. */
        val FIT_TO_WIDTH_IMAGES: Extension = Extension { element, view ->
            if (view is ImageView) FitToWidthImageView(element) else view
        }
    }

    override fun create(element: Element): View =
        extensions.fold(super.create(element)) { view, extension -> extension.invoke(element, view) }

    private class WrappingInlineView(element: Element) : InlineView(element) {
        override fun getMinimumSpan(axis: Int): Float = if (axis == X_AXIS) 0f else super.getMinimumSpan(axis)
    }

    private class FitToWidthImageView(element: Element) : ImageView(element) {
        private fun scale(): Float {
            val pane = container ?: return 1f
            val available = pane.width - pane.insets.left - pane.insets.right
            val natural = super.getPreferredSpan(X_AXIS)
            return if (available in 1..<natural.toInt()) available / natural else 1f
        }

        override fun getPreferredSpan(axis: Int): Float = super.getPreferredSpan(axis) * scale()

        override fun getMinimumSpan(axis: Int): Float = getPreferredSpan(axis)

        override fun getMaximumSpan(axis: Int): Float = getPreferredSpan(axis)

        override fun paint(g: Graphics, allocation: Shape) {
            val scale = scale()
            if (scale >= 1f) return super.paint(g, allocation)
            val bounds = allocation.bounds
            val scaled = g.create() as Graphics2D
            try {
                scaled.translate(bounds.x, bounds.y)
                scaled.scale(scale.toDouble(), scale.toDouble())
                super.paint(scaled, Rectangle(0, 0, (bounds.width / scale).toInt(), (bounds.height / scale).toInt()))
            } finally {
                scaled.dispose()
            }
        }
    }
}
