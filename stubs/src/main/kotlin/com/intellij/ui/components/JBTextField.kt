// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): JBTextField, a JTextField that shows its empty text while it holds no
// text. Written from the plug-in's calls.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTextField

class JBTextField(text: String? = null) : JTextField(text) {
    val emptyText: StatusText = StatusText(this, leftAligned = true) { document.length == 0 }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        emptyText.paint(g)
    }
}
