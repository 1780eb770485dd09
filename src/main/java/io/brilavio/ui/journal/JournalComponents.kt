/*
 * Shared helpers for journal entries. They classify an entry by an "exit N" field in its metadata,
 * build a read-only monospaced text area for output, and briefly switch a copy button to a success
 * state before restoring it.
 */
package io.brilavio.ui.journal

import com.intellij.icons.AllIcons
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.UIUtil
import io.brilavio.BrilaVioBundle
import io.brilavio.ui.components.TextContextMenu
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.Timer
import javax.swing.text.DefaultCaret

internal fun journalEntryStatus(metadata: String): JournalEntryStatus {
  // The exit field must stand alone or sit between " · " separators. So "exit 0 · 3s" matches and
  // "reexit 0" does not, and the optional minus sign makes "exit -1" a failure.
  val match = Regex("""(?:^|\s·\s)exit\s+(-?\d+)(?:\s·\s|$)""").find(metadata)
  val exitCode = match?.groupValues?.getOrNull(1)?.toIntOrNull()
  return when {
    // Zero means success and any other parsed code means failure. No match, or a number too large
    // for Int, gives INFO.
    exitCode == 0 -> JournalEntryStatus.SUCCESS
    exitCode != null -> JournalEntryStatus.FAILURE
    else -> JournalEntryStatus.INFO
  }
}

internal fun journalTextArea(text: String): JBTextArea = JBTextArea(text).apply {
  isEditable = false
  caret.isVisible = false
  TextContextMenu.install(this)
  isOpaque = false
  lineWrap = false
  (caret as? DefaultCaret)?.updatePolicy = DefaultCaret.NEVER_UPDATE
  minimumSize = Dimension(0, 0)
  font = Font(Font.MONOSPACED, Font.PLAIN, UIUtil.getLabelFont().size)
  alignmentX = Component.LEFT_ALIGNMENT
}

fun showCopySuccess(
  button: JButton,
  defaultTooltip: String,
  restoreIcon: () -> Icon = { AllIcons.Actions.Copy },
) {
  button.icon = AllIcons.General.InspectionsOK
  button.toolTipText = BrilaVioBundle.message("journal.copied")
  // The timer fires once on the Swing event thread after 1.2 seconds. restoreIcon is evaluated
  // then, not now, so it can reflect state that changed in the meantime.
  Timer(1_200) {
    button.icon = restoreIcon()
    button.toolTipText = defaultTooltip
  }.apply { isRepeats = false }.start()
}

// Blank icon with the copy icon's size, so the button keeps its place while hidden.
internal val EMPTY_COPY_ICON: Icon = object : Icon {
  override fun getIconWidth(): Int = AllIcons.Actions.Copy.iconWidth

  override fun getIconHeight(): Int = AllIcons.Actions.Copy.iconHeight

  override fun paintIcon(component: java.awt.Component?, graphics: java.awt.Graphics?, x: Int, y: Int) = Unit
}
