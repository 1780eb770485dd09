// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): JBHtmlPane and its two configurations, a JEditorPane showing HTML
// through a Swing HTMLEditorKit with the configured view-factory extensions. Written from the plug-in's calls.
package com.intellij.ui.components

import com.intellij.util.ui.ExtendableHTMLViewFactory
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.intellij.util.ui.UIUtil
import javax.swing.JEditorPane
import javax.swing.UIManager

class JBHtmlPaneStyleConfiguration(builder: Builder.() -> Unit = {}) {
    class Builder {
        var enableInlineCodeBackground: Boolean = true
        var enableCodeBlocksBackground: Boolean = true
    }

    val enableInlineCodeBackground: Boolean
    val enableCodeBlocksBackground: Boolean

    init {
        val values = Builder().apply(builder)
        enableInlineCodeBackground = values.enableInlineCodeBackground
        enableCodeBlocksBackground = values.enableCodeBlocksBackground
    }
}

class JBHtmlPaneConfiguration(builder: Builder.() -> Unit = {}) {
    class Builder {
        val extensions: MutableList<ExtendableHTMLViewFactory.Extension> = mutableListOf()
    }

    val extensions: List<ExtendableHTMLViewFactory.Extension> = Builder().apply(builder).extensions.toList()
}

open class JBHtmlPane(
    styleConfiguration: JBHtmlPaneStyleConfiguration,
    paneConfiguration: JBHtmlPaneConfiguration,
) : JEditorPane() {
    init {
        val kit = HTMLEditorKitBuilder()
            .withViewFactoryExtensions(*paneConfiguration.extensions.toTypedArray())
            .build()
        // The base sheet tints code when the style configuration asks for it.
        val codeBackground = UIManager.getColor("TextField.inactiveBackground") ?: UIUtil.getPanelBackground()
        val hex = "#%06x".format(codeBackground.rgb and 0xffffff)
        if (styleConfiguration.enableInlineCodeBackground) kit.styleSheet.addRule("code { background-color: $hex; }")
        if (styleConfiguration.enableCodeBlocksBackground) kit.styleSheet.addRule("pre { background-color: $hex; }")
        editorKit = kit
    }

    /** The pane holds nothing beyond Swing's own state, so there is nothing to release. */
    fun dispose() = Unit
}
