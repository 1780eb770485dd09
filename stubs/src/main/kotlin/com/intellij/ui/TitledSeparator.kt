// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): TitledSeparator, a title followed by a horizontal
// line. Written from the plug-in's calls.
package com.intellij.ui

import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator

class TitledSeparator(text: String) : JPanel(GridBagLayout()) {
    init {
        isOpaque = false
        add(JLabel(text), GridBagConstraints().apply { gridx = 0; anchor = GridBagConstraints.WEST })
        add(
            JSeparator(),
            GridBagConstraints().apply {
                gridx = 1
                weightx = 1.0
                fill = GridBagConstraints.HORIZONTAL
                insets = Insets(0, 6, 0, 0)
            },
        )
    }
}
