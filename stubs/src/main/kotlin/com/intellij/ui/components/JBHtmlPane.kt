// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): JBHtmlPane and its two configurations, a JEditorPane showing HTML
// through a Swing HTMLEditorKit with the configured view-factory extensions. Written from the plug-in's calls.
package com.intellij.ui.components

import com.intellij.util.ui.ExtendableHTMLViewFactory
import com.intellij.util.ui.HTMLEditorKitBuilder
import javax.swing.JEditorPane

/** The stand-in pane gives code no background of its own, as the plug-in asks (both switched off). */
class JBHtmlPaneStyleConfiguration(builder: Builder.() -> Unit) {
    class Builder {
        var enableInlineCodeBackground: Boolean = true
        var enableCodeBlocksBackground: Boolean = true
    }

    init {
        Builder().apply(builder)
    }
}

class JBHtmlPaneConfiguration(builder: Builder.() -> Unit) {
    class Builder {
        val extensions: MutableList<ExtendableHTMLViewFactory.Extension> = mutableListOf()
    }

    val extensions: List<ExtendableHTMLViewFactory.Extension> = Builder().apply(builder).extensions.toList()
}

open class JBHtmlPane(
    @Suppress("UNUSED_PARAMETER") styleConfiguration: JBHtmlPaneStyleConfiguration,
    paneConfiguration: JBHtmlPaneConfiguration,
) : JEditorPane() {
    init {
        editorKit = HTMLEditorKitBuilder()
            .withViewFactoryExtensions(*paneConfiguration.extensions.toTypedArray())
            .build()
    }

    /** The pane holds nothing beyond Swing's own state, so there is nothing to release. */
    fun dispose() = Unit
}
