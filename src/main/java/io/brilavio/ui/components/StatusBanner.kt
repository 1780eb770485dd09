/*
 * Shows one inline banner at a time, with a title, optional details, a status style, an optional
 * action link and an optional close button. The show method turns a Presentation into escaped
 * HTML, builds a fresh InlineBanner and replaces whatever banner was there. The showInfo,
 * showHint, showError and showWarning helpers only fill in the status and fields.
 */
package io.brilavio.ui.components

import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.InlineBanner
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JPanel

class StatusBanner : JPanel(BorderLayout()) {
    data class Presentation(
        val title: String,
        val details: String = "",
        val status: EditorNotificationPanel.Status = EditorNotificationPanel.Status.Info,
        val actionText: String? = null,
        val action: (() -> Unit)? = null,
        val dismiss: (() -> Unit)? = null
    )

    init {
        isOpaque = false
    }

    fun show(presentation: Presentation) {
        // Blank details give the title alone. Info joins title and details on one line as "Title.
        // Details". Other statuses put a bold title above the details.
        val html = when {
            presentation.details.isBlank() -> escape(presentation.title)
            presentation.status == EditorNotificationPanel.Status.Info ->
                "${escape(presentation.title)}. ${escape(presentation.details)}"
            else ->
                "<b>${escape(presentation.title)}</b><br>${escape(presentation.details)}"
        }
        val view = InlineBanner("<html>$html</html>", presentation.status)
        // The close button appears only when dismiss is supplied; closing runs dismiss and then
        // hides this whole panel, not just the inline view.
        view.showCloseButton(presentation.dismiss != null)
        presentation.dismiss?.let { dismiss ->
            view.setCloseAction { dismiss(); isVisible = false }
        }
        // An action link is added only when both its text and its callback are present; the local
        // copies let the compiler treat them as non-null.
        if (presentation.actionText != null && presentation.action != null) {
            val text = presentation.actionText
            val action = presentation.action
            view.addAction(text) { action() }
        }
        // Each call replaces the previous banner rather than stacking a new one below it.
        removeAll()
        add(view, BorderLayout.CENTER)
        revalidate()
        repaint()
    }

    fun showInfo(text: String) {
        show(Presentation(title = text))
    }

    fun showHint(title: String, details: String, actionText: String, action: () -> Unit, dismiss: (() -> Unit)? = null) {
        show(Presentation(title, details, EditorNotificationPanel.Status.Info, actionText, action, dismiss))
    }

    fun showError(title: String, details: String, actionText: String? = null, action: (() -> Unit)? = null) {
        show(Presentation(title, details, EditorNotificationPanel.Status.Error, actionText, action))
    }

    fun showWarning(title: String, details: String, actionText: String? = null, action: (() -> Unit)? = null) {
        show(Presentation(title, details, EditorNotificationPanel.Status.Warning, actionText, action))
    }

    /**
     * Lets layouts stretch the banner to any width while its height stays at the preferred height.
     */
    override fun getMaximumSize(): Dimension =
        Dimension(Integer.MAX_VALUE, preferredSize.height)

    /**
     * Entities are escaped before newlines become <br>, so those tags stay as markup.
     */
    private fun escape(text: String): String =
        StringUtil.escapeXmlEntities(text).replace("\n", "<br>")

}
