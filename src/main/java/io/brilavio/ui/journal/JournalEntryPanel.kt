/*
 * Builds one journal entry: a header with a status icon and escaped metadata, plus an optional
 * framed payload box. The box holds the output text, a copy button that works only on hover, and a
 * truncation notice. All output passes through JournalOutputBuffer, and after each change the text
 * area and truncation label are refreshed from the buffer. complete and restart change the
 * metadata and running state, then rebuild the header. The payload box is inserted lazily, at
 * child positions 1 and 2, the first time output arrives or the entry runs.
 */
package io.brilavio.ui.journal

import com.intellij.icons.AllIcons
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import io.brilavio.BrilaVioBundle
import io.brilavio.ui.components.SmallActionButton
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

class JournalEntryPanel(content: String, running: Boolean = false) : JPanel() {
  /**
   * The content is split twice. The first half becomes the header metadata, and the second is the
   * initial output, or null when there is none.
   */
  private var metadata = splitJournalContent(content).first
  private val initialPayload = splitJournalContent(content).second
  private var isRunning = running
  private val metadataArea = JBLabel().apply {
    foreground = UIUtil.getContextHelpForeground()
    font = UIUtil.getLabelFont(UIUtil.FontSize.SMALL)
    verticalAlignment = SwingConstants.TOP
  }
  private val statusIcon = JBLabel().apply {
    verticalAlignment = SwingConstants.TOP
  }
  /**
   * The area and truncation label read from the buffer, not from the raw chunks, because the
   * buffer decides what text is kept and reports whether it truncated.
   */
  private val outputBuffer = JournalOutputBuffer().also { it.append(initialPayload.orEmpty()) }
  private val payloadArea = journalTextArea(outputBuffer.text)
  private val truncatedLabel = JBLabel(BrilaVioBundle.message("journal.output.truncated")).also {
    it.isVisible = outputBuffer.truncated
    it.foreground = UIUtil.getContextHelpForeground()
  }
  private val payloadScrollPane = JBScrollPane(payloadArea).also {
    it.preferredSize = Dimension(JBUI.scale(500), JBUI.scale(180))
    it.minimumSize = Dimension(0, JBUI.scale(80))
    it.border = JBUI.Borders.empty()
  }
  private var payloadHovered = false
  private val metadataPanel = JPanel(BorderLayout(JBUI.scale(6), 0)).apply {
    isOpaque = false
    add(statusIcon, BorderLayout.WEST)
    add(metadataArea, BorderLayout.CENTER)
  }
  /**
   * The button starts blank, disabled and without a tooltip. The hover listener turns it into a
   * working copy button only while the pointer is over the payload box.
   */
  private val copyButton = SmallActionButton(EMPTY_COPY_ICON).apply {
    toolTipText = null
    isFocusable = false
    isEnabled = false
    margin = JBUI.insets(2)
    preferredSize = Dimension(JBUI.scale(28), JBUI.scale(28))
    addActionListener {
      // An empty area copies nothing. After a copy, the icon returns to Copy if the box is still
      // hovered, and to the blank icon otherwise.
      payloadArea.text.takeIf { it.isNotEmpty() }?.let { payload ->
        CopyPasteManager.getInstance().setContents(StringSelection(payload))
        showCopySuccess(this, BrilaVioBundle.message("journal.copy.payload")) {
          if (payloadHovered) AllIcons.Actions.Copy else EMPTY_COPY_ICON
        }
      }
    }
  }
  private val payloadPanel = JPanel(BorderLayout()).apply {
    // The box starts hidden unless the entry is running or has initial output. A hidden box is not
    // added in init, and showPayloadPanel inserts it later.
    isVisible = running || initialPayload != null
    isOpaque = true
    background = JBColor.namedColor("EditorPane.background", JBColor(0xF7F8FA, 0x25272A))
    border = JBUI.Borders.compound(
      JBUI.Borders.customLine(JBColor.namedColor("Separator.separatorColor", JBColor(0xD8D8D8, 0x45484D)), 1),
      JBUI.Borders.empty(8, 10),
    )
  }

  init {
    payloadPanel.add(
      JPanel(BorderLayout()).apply {
        isOpaque = false
        border = JBUI.Borders.emptyBottom(5)
        add(JBLabel(BrilaVioBundle.message("journal.payload")).apply {
          foreground = UIUtil.getContextHelpForeground()
          font = UIUtil.getLabelFont(UIUtil.FontSize.SMALL)
        }, BorderLayout.WEST)
        add(copyButton, BorderLayout.EAST)
      },
      BorderLayout.NORTH,
    )
    payloadPanel.add(payloadScrollPane, BorderLayout.CENTER)
    payloadPanel.add(truncatedLabel, BorderLayout.SOUTH)
    updateHeader()

    alignmentX = LEFT_ALIGNMENT
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    border = JBUI.Borders.empty(2, 2)
    isOpaque = false
    metadataPanel.alignmentX = LEFT_ALIGNMENT
    payloadPanel.alignmentX = LEFT_ALIGNMENT
    add(metadataPanel)
    // The strut and the box become children 1 and 2, the same indices showPayloadPanel uses when
    // it inserts them later.
    if (payloadPanel.isVisible) {
      add(Box.createVerticalStrut(JBUI.scale(6)))
      add(payloadPanel)
    }
    val hoverListener = object : MouseAdapter() {
      override fun mouseEntered(event: MouseEvent) {
        payloadHovered = true
        copyButton.icon = AllIcons.Actions.Copy
        copyButton.isEnabled = true
        copyButton.toolTipText = BrilaVioBundle.message("journal.copy.payload")
        repaint()
      }

      override fun mouseExited(event: MouseEvent) {
        // The listener sits on every descendant, so moving from the box onto a child also fires
        // mouseExited. Checking the pointer against payloadPanel's bounds keeps the button active
        // while the pointer is still anywhere in the box.
        val pointerInsidePayload = SwingUtilities.convertPoint(event.component, event.point, payloadPanel)
          .let { point -> payloadPanel.contains(point) }
        if (!pointerInsidePayload) {
          payloadHovered = false
          copyButton.icon = EMPTY_COPY_ICON
          copyButton.isEnabled = false
          copyButton.toolTipText = null
          repaint()
        }
      }
    }
    // The listener is registered on the box and on each of its current descendants, because Swing
    // sends enter and exit events to the innermost component under the pointer.
    addMouseListenerRecursively(payloadPanel, hoverListener)
  }

  fun appendPayload(chunk: String) {
    if (chunk.isEmpty()) return
    val scrollBar = payloadScrollPane.verticalScrollBar
    // Auto-follow applies when the view is within 16 scaled pixels of the bottom. For example,
    // value 400, visible 180 and maximum 590 give 580 >= 574, so the view follows.
    val follow = scrollBar.value + scrollBar.visibleAmount >= scrollBar.maximum - JBUI.scale(16)
    outputBuffer.append(chunk)
    payloadArea.text = outputBuffer.text
    truncatedLabel.isVisible = outputBuffer.truncated
    // The scroll is deferred so it runs after the new text has been laid out and the maximum has
    // grown.
    if (follow) SwingUtilities.invokeLater { scrollBar.value = scrollBar.maximum }
    showPayloadPanel()
  }

  fun complete(finalMetadata: String, finalOutput: String) {
    metadata = finalMetadata
    isRunning = false
    // The final output is used only if nothing was streamed; otherwise the streamed text is kept.
    if (outputBuffer.text.isEmpty() && finalOutput.isNotEmpty()) appendPayload(finalOutput)
    if (finalOutput.isNotEmpty()) showPayloadPanel()
    updateHeader()
    revalidate()
    repaint()
  }

  fun restart(nextMetadata: String) {
    metadata = nextMetadata
    isRunning = true
    // The buffer, area and notice are cleared so a rerun starts empty, and the box is shown at
    // once to hold the new output.
    outputBuffer.clear()
    payloadArea.text = ""
    truncatedLabel.isVisible = false
    showPayloadPanel()
    updateHeader()
    revalidate()
    repaint()
  }

  private fun showPayloadPanel() {
    // This guard stops the strut and box from being inserted twice.
    if (payloadPanel.isVisible) return
    payloadPanel.isVisible = true
    add(Box.createVerticalStrut(JBUI.scale(6)), 1)
    add(payloadPanel, 2)
  }

  private fun updateHeader() {
    // The metadata is escaped before it is wrapped in html, so characters such as < appear as
    // text.
    metadataArea.text = "<html>${StringUtil.escapeXmlEntities(metadata)}</html>"
    if (isRunning) {
      statusIcon.icon = AnimatedIcon.Default()
      statusIcon.toolTipText = BrilaVioBundle.message("journal.status.running")
    } else {
      // While running, the spinner replaces the status, so the exit code is read only after the
      // entry completes.
      val status = journalEntryStatus(metadata)
      statusIcon.icon = status.icon
      statusIcon.toolTipText = status.tooltip
    }
  }

  override fun getPreferredSize(): Dimension {
    val horizontalChrome = insets.left + insets.right
    // The width follows the parent. Before the entry has a parent it falls back to 600 scaled
    // pixels, and it never goes below 160, so a 100 px parent still yields 160 plus insets.
    val availableWidth = ((parent?.width ?: JBUI.scale(600)) - horizontalChrome).coerceAtLeast(JBUI.scale(160))
    // The height counts the header and, when the box is visible, the 6 px strut plus the box,
    // matching the strut added with it.
    val contentHeight = metadataArea.preferredSize.height + if (payloadPanel.isVisible) {
      JBUI.scale(6) + payloadPanel.preferredSize.height
    } else 0
    return Dimension(availableWidth + horizontalChrome, contentHeight + insets.top + insets.bottom)
  }

  /**
   * The maximum height is pinned to the preferred height, so a layout that honours maximum sizes
   * cannot stretch the entry vertically. Its width may still grow freely.
   */
  override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)

  private fun addMouseListenerRecursively(component: Component, listener: MouseAdapter) {
    component.addMouseListener(listener)
    if (component is Container) {
      component.components.forEach { child -> addMouseListenerRecursively(child, listener) }
    }
  }
}
