// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): ThreeStateCheckBox, a JCheckBox that can also
// show a partly checked ("don't care") state. Written from the plug-in's calls.
package com.intellij.util.ui

import java.awt.Graphics
import java.awt.Rectangle
import javax.swing.JCheckBox
import javax.swing.SwingUtilities
import javax.swing.UIManager

open class ThreeStateCheckBox : JCheckBox() {
    enum class State { SELECTED, NOT_SELECTED, DONT_CARE }

    private var dontCare = false

    init {
        // A click toggles the plain check state, which leaves the partly checked state.
        addItemListener { dontCare = false }
    }

    var state: State
        get() = when {
            dontCare -> State.DONT_CARE
            isSelected -> State.SELECTED
            else -> State.NOT_SELECTED
        }
        set(value) {
            isSelected = value == State.SELECTED
            dontCare = value == State.DONT_CARE
            repaint()
        }

    /** The partly checked state is the unchecked box with a dash drawn across it. */
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (!dontCare) return
        val icon = icon ?: UIManager.getIcon("CheckBox.icon") ?: return
        val insets = insets
        val view = Rectangle(insets.left, insets.top, width - insets.left - insets.right, height - insets.top - insets.bottom)
        val iconRect = Rectangle()
        SwingUtilities.layoutCompoundLabel(
            this, getFontMetrics(font), text, icon, verticalAlignment, horizontalAlignment,
            verticalTextPosition, horizontalTextPosition, view, iconRect, Rectangle(), iconTextGap,
        )
        g.color = if (isEnabled) foreground else UIManager.getColor("CheckBox.disabledText") ?: foreground
        val dashHeight = maxOf(iconRect.height / 6, 2)
        g.fillRect(
            iconRect.x + iconRect.width / 4,
            iconRect.y + (iconRect.height - dashHeight) / 2,
            iconRect.width / 2,
            dashHeight,
        )
    }
}
