/*
 * A flat, borderless text button for an action cell. It fills the cell with the background the
 * cell editor sets and draws its text centred in the editor's foreground, so it looks like the
 * label ButtonRenderer draws for the same cell.
 */
package io.brilavio.ui.table

import com.intellij.util.ui.JBUI
import java.awt.Cursor
import javax.swing.JButton
import javax.swing.SwingConstants

/** Button that PopupButtonEditor shows in the cell being edited. */
internal class FlatCellActionButton : JButton() {
    init {
        isFocusPainted = false
        isBorderPainted = false
        isContentAreaFilled = false
        // Opaque after the content area is switched off, so the editor's background still fills
        // the whole cell.
        isOpaque = true
        border = JBUI.Borders.empty()
        margin = JBUI.emptyInsets()
        horizontalAlignment = SwingConstants.CENTER
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }
}
