/*
 * Shows HTML detail text in a scroll pane. When images are rendered it uses a JBHtmlPane;
 * otherwise it uses a plain JEditorPane with a word-wrapping kit. setHtml stores only the body
 * markup and wraps it in a full document whose stylesheet is built from the current theme's colors
 * and fonts. A message-bus subscription replays the stored body after a look-and-feel change.
 * contentHeight lays the view out at a width to measure it. dispose stops the subscription, and
 * after that setHtml does nothing.
 */
package io.brilavio.ui.paths

import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBHtmlPane
import com.intellij.ui.components.JBHtmlPaneConfiguration
import com.intellij.ui.components.JBHtmlPaneStyleConfiguration
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.ui.ExtendableHTMLViewFactory
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import io.brilavio.ui.components.TextContextMenu
import io.brilavio.ui.table.ConsumerVersionPresentation

import java.awt.Color
import java.awt.Dimension
import java.awt.Point

import javax.swing.JEditorPane
import javax.swing.ScrollPaneConstants
import javax.swing.event.HyperlinkEvent
import javax.swing.text.DefaultCaret

internal class DetailsHtmlView(
    private val renderImages: Boolean = false,
    onLink: (String) -> Unit,
) : Disposable {
    /**
     * Last body passed to setHtml, kept so a theme change can render it again with new colors.
     */
    private var body: String = ""
    /**
     * Set once by dispose. It is checked in setHtml and in the deferred theme callback, because
     * that callback can run after disposal.
     */
    private var disposed: Boolean = false

    val editor: JEditorPane = (if (renderImages) {
        object : JBHtmlPane(
            JBHtmlPaneStyleConfiguration {
                enableInlineCodeBackground = false
                enableCodeBlocksBackground = false
            },
            JBHtmlPaneConfiguration {
                extensions.add(ExtendableHTMLViewFactory.Extensions.WORD_WRAP)
                extensions.add(ExtendableHTMLViewFactory.Extensions.FIT_TO_WIDTH_IMAGES)
            },
        ) {
            // Tracking the viewport width makes text wrap at the visible width rather than
            // widening the pane; the horizontal scroll bar is turned off below, so wider content
            // would be clipped.
            override fun getScrollableTracksViewportWidth(): Boolean = true
        }
    } else {
        object : JEditorPane() {
            override fun getScrollableTracksViewportWidth(): Boolean = true
        }
    }).apply {
        isEditable = false
        TextContextMenu.install(this)

        // The JBHtmlPane branch gets its kit from the configuration above, so only the plain pane
        // needs one installed here.
        if (!renderImages) {
            editorKit = HTMLEditorKitBuilder()
                .withWordWrapViewFactory()
                .withUnderlinedHoveredHyperlink(true)
                .build()
        }

        // Lets default text use the component's font and foreground instead of the HTML kit's own
        // defaults.
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)

        font = UIUtil.getLabelFont()
        background = UIUtil.getPanelBackground()
        foreground = UIUtil.getLabelForeground()
        border = JBUI.Borders.empty(8, 12)

        (caret as? DefaultCaret)?.updatePolicy = DefaultCaret.NEVER_UPDATE

        // Only ACTIVATED events (clicks) reach onLink; hover enter and exit are ignored. The
        // description is the href exactly as written in the markup, not a resolved URL.
        addHyperlinkListener { event ->
            if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                onLink(event.description)
            }
        }
    }

    val component: JBScrollPane = JBScrollPane(editor).apply {
        border = JBUI.Borders.empty()
        // A zero minimum size lets enclosing layouts shrink the view as far as they need.
        minimumSize = Dimension(0, 0)
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        verticalScrollBar.unitIncrement = JBUI.scale(16)
    }

    // Re-renders the current content with the new theme colors after a look-and-feel change.
    private val themeConnection: MessageBusConnection = ApplicationManager.getApplication().messageBus.connect().also {
        it.subscribe(LafManagerListener.TOPIC, LafManagerListener {
            // Re-rendering is deferred to the event dispatch thread, so the disposed check runs at
            // that later time rather than when the event fires.
            ApplicationManager.getApplication().invokeLater {
                if (!disposed) setHtml(body, preserveScroll = true)
            }
        })
    }

    fun setHtml(body: String, preserveScroll: Boolean = false) {
        if (disposed) return
        this.body = body

        // Read before the text is replaced, so preserveScroll can restore the old position
        // afterwards.
        val scrollPosition = component.viewport.viewPosition
        // Fonts and colors are read again on every call, which is how a theme switch reaches the
        // existing component.
        editor.font = UIUtil.getLabelFont()
        editor.background = UIUtil.getPanelBackground()
        editor.foreground = UIUtil.getLabelForeground()

        // Masks off the alpha byte, so opaque white (rgb -1) becomes "#ffffff".
        fun color(value: Color) = "#%06x".format(value.rgb and 0xffffff)
        val foregroundHex = color(UIUtil.getLabelForeground())
        val backgroundHex = color(editor.background)
        // Each mix moves from the background toward the foreground by the given ratio: 0.07 gives
        // a faint code tint, 0.18 gives border lines, and 0.72 gives muted text that is close to
        // the foreground.
        val codeBackgroundHex = color(ColorUtil.mix(editor.background, editor.foreground, 0.07))
        val mutedHex = color(ColorUtil.mix(editor.background, editor.foreground, 0.72))
        // If the theme lacks the named key, a fixed blue is used instead, chosen by whether the
        // background is dark.
        val linkHex = color(
            JBColor.namedColor("Link.activeForeground", Color(if (ColorUtil.isDark(editor.background)) 0x6aabf3 else 0x2f65ca))
        )
        val borderHex = color(ColorUtil.mix(editor.background, editor.foreground, 0.18))
        val codeFont = EditorColorsManager.getInstance().globalScheme.editorFontName
        // Used only with the JBHtmlPane. These rules restyle headings, paragraphs, lists and
        // rules, some of which the base sheet also styles.
        val wordWrapStyles = if (renderImages) """
            body { margin: 0; }
            h1, h2, h3, h4, h5, h6 { padding: 0; }
            h1 { font-size: ${editor.font.size + 8}pt; font-weight: bold; margin-top: 2px; margin-bottom: 10px; }
            h2 { font-size: ${editor.font.size + 4}pt; font-weight: bold; margin-top: 14px; margin-bottom: 6px; }
            h3 { font-size: ${editor.font.size + 1}pt; font-weight: bold; margin-top: 12px; margin-bottom: 6px; }
            h4, h5, h6 { font-size: ${editor.font.size}pt; font-weight: bold; margin-top: 10px; margin-bottom: 6px; }
            p { margin-top: 0; margin-bottom: 8px; }
            ul, ol { margin-top: 4px; margin-bottom: 8px; margin-left: 20px; }
            li { margin-top: 0; margin-bottom: 4px; }
            blockquote { margin-top: 8px; margin-bottom: 10px; padding-top: 2px; padding-bottom: 2px; }
            hr { border-top: 1px solid $borderHex; margin-top: 18px; margin-bottom: 18px; }
            """ else ""
        // The body is inserted without escaping, so callers must pass ready-made markup. The
        // status loop adds one class per status, so a status named FOO yields a rule for
        // .version-foo.
        editor.text = """<html><head><style>
            body { color: $foregroundHex; background-color: $backgroundHex; font-family: '${editor.font.family}'; font-size: ${editor.font.size}pt; }
            h2 { font-size: ${editor.font.size + 2}pt; margin-top: 0; margin-bottom: 5px; }
            h3 { font-size: ${editor.font.size}pt; margin-top: 12px; margin-bottom: 5px; }
            p { margin-top: 3px; margin-bottom: 7px; }
            td { padding: 2px 10px 2px 0; vertical-align: top; }
            table.readme-table { border-top: 1px solid $borderHex; border-right: 1px solid $borderHex; border-spacing: 0; margin-top: 8px; margin-bottom: 16px; }
            td.readme-cell, th.readme-cell { border-left: 1px solid $borderHex; border-bottom: 1px solid $borderHex; }
            th.readme-cell { background-color: $codeBackgroundHex; font-weight: bold; text-align: left; }
            .label, .muted { color: $mutedHex; }
            .label { padding-right: 16px; }
            a { color: $linkHex; text-decoration: none; }
            ul { margin-top: 3px; margin-bottom: 6px; margin-left: 16px; }
            li { margin-bottom: 3px; }
            body code, body pre, body pre code { color: $foregroundHex; background-color: $codeBackgroundHex; font-family: '$codeFont'; }
            body code { padding: 1px 3px; }
            div.readme-code-block { background-color: $codeBackgroundHex; border: 1px solid $borderHex; padding-top: 10px; padding-bottom: 10px; padding-left: 12px; padding-right: 12px; margin-top: 8px; margin-bottom: 10px; }
            body pre { border: 0; margin-top: 0; margin-bottom: 0; padding: 0; }
            body pre code { padding: 0; }
            blockquote { border-left: 3px solid $borderHex; color: $mutedHex; margin-left: 0; margin-right: 0; padding-left: 12px; }
            $wordWrapStyles
            ${ConsumerVersionPresentation.Status.entries.joinToString("\n") { status ->
                ".version-${status.name.lowercase()} { color: ${color(ConsumerVersionPresentation.color(status))}; }"
            }}
            </style></head><body>$body</body></html>"""

        // Without preserveScroll, both the caret and the viewport go back to the top, so new
        // content opens at its start.
        if (preserveScroll) component.viewport.viewPosition = scrollPosition
        else {
            editor.caretPosition = 0
            component.viewport.viewPosition = Point()
        }
    }

    /**
     * Sizes the root view to the viewport width minus the editor's insets, with unbounded height,
     * so preferredSize then reports the wrapped height. Before layout the viewport width is 0 and
     * the width argument is used instead: for example, 300 with insets of 12 on each side gives
     * 276. The result is kept at least 1.
     */
    fun contentHeight(width: Int): Int {
        editor.insets.let {
            editor.ui.getRootView(editor).setSize(
                ((component.viewport.extentSize.width.takeIf { it > 0 } ?: width) - it.left - it.right)
                    .coerceAtLeast(1).toFloat(),
                Float.MAX_VALUE,
            )
        }
        // Once laid out, the chrome is the scroll pane's height beyond its viewport; before
        // layout, only the scroll pane's insets are counted.
        val chromeHeight = component.viewport.extentSize.height.takeIf { it > 0 }?.let { component.height - it }
            ?: (component.insets.top + component.insets.bottom)
        return editor.preferredSize.height + chromeHeight
    }

    /**
     * Disconnecting stops further theme callbacks. A JBHtmlPane is disposed too; a plain
     * JEditorPane needs nothing more.
     */
    override fun dispose() {
        disposed = true
        themeConnection.disconnect()
        (editor as? JBHtmlPane)?.dispose()
    }
}
