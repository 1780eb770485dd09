// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): HTMLEditorKitBuilder, building a Swing
// HTMLEditorKit with the view factory and link behaviour the plug-in asks for. Written from the plug-in's calls.
package com.intellij.util.ui

import javax.swing.JEditorPane
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener
import javax.swing.text.Element
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.ViewFactory
import javax.swing.text.html.HTML
import javax.swing.text.html.HTMLDocument
import javax.swing.text.html.HTMLEditorKit

class HTMLEditorKitBuilder {
    private val extensions = mutableListOf<ExtendableHTMLViewFactory.Extension>()
    private var underlineHoveredLinks = false

    fun withWordWrapViewFactory(): HTMLEditorKitBuilder = withViewFactoryExtensions(ExtendableHTMLViewFactory.Extensions.WORD_WRAP)

    fun withViewFactoryExtensions(vararg extensions: ExtendableHTMLViewFactory.Extension): HTMLEditorKitBuilder {
        this.extensions += extensions
        return this
    }

    fun withUnderlinedHoveredHyperlink(underline: Boolean): HTMLEditorKitBuilder {
        underlineHoveredLinks = underline
        return this
    }

    fun build(): HTMLEditorKit = BuiltKit(ExtendableHTMLViewFactory(extensions.toList()), underlineHoveredLinks)

    /** A kit with the given view factory, underlining a link while the pointer is over it when asked to. */
    private class BuiltKit(private val factory: ViewFactory, private val underlineHoveredLinks: Boolean) : HTMLEditorKit() {
        private val hoverListener = HyperlinkListener { event ->
            val element = event.sourceElement ?: return@HyperlinkListener
            val document = (event.source as? JEditorPane)?.document as? HTMLDocument ?: return@HyperlinkListener
            when (event.eventType) {
                HyperlinkEvent.EventType.ENTERED -> underline(document, element, true)
                HyperlinkEvent.EventType.EXITED -> underline(document, element, false)
                else -> Unit
            }
        }

        override fun getViewFactory(): ViewFactory = factory

        override fun install(pane: JEditorPane) {
            super.install(pane)
            if (underlineHoveredLinks) pane.addHyperlinkListener(hoverListener)
        }

        override fun deinstall(pane: JEditorPane) {
            pane.removeHyperlinkListener(hoverListener)
            super.deinstall(pane)
        }

        /** Underlines (or clears) every run of the link the element belongs to. */
        private fun underline(document: HTMLDocument, element: Element, on: Boolean) {
            val link = element.attributes.getAttribute(HTML.Tag.A) ?: return
            val parent = element.parentElement ?: return
            val runs = (0 until parent.elementCount).map(parent::getElement).filter { it.attributes.getAttribute(HTML.Tag.A) == link }
            if (runs.isEmpty()) return
            val start = runs.minOf { it.startOffset }
            val end = runs.maxOf { it.endOffset }
            val attributes = SimpleAttributeSet().apply { StyleConstants.setUnderline(this, on) }
            document.setCharacterAttributes(start, end - start, attributes, false)
        }
    }
}
