/*
 * Draws a square, borderless icon button whose rounded background fades in on hover and shows at
 * full strength while pressed. Mouse enter and exit set a target of 1 or 0. A Swing timer steps
 * hoverProgress towards that target and repaints, and paintComponent turns the progress into the
 * fill's alpha before the normal button content is drawn on top.
 */
package io.brilavio.ui.components

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.Timer

class SmallActionButton(icon: Icon? = null, text: String? = null) : JButton(text, icon) {
    /**
     * Current fade level from 0 to 1, used as the fill's alpha.
     */
    private var hoverProgress = 0f
    private var hoverTarget = 0f
    // Steps the hover fade towards its target and stops once it is reached
    private val hoverTimer = Timer(16) {
        // Steps of 0.16 every 16 ms take 0 to 1 in seven ticks (0.96 after six, then 1.12 clamped
        // to 1), about 112 ms.
        val delta = if (hoverTarget > hoverProgress) 0.16f else -0.16f
        hoverProgress = (hoverProgress + delta).coerceIn(0f, 1f)
        repaint()
        // Exact equality holds because the clamp lands exactly on 0 or 1, the only targets
        // animateTo receives.
        if (hoverProgress == hoverTarget) {
            (it.source as Timer).stop()
        }
    }

    init {
        isFocusable = false
        isFocusPainted = false
        isContentAreaFilled = false
        isBorderPainted = false
        isOpaque = false
        isRolloverEnabled = true
        margin = JBUI.emptyInsets()
        preferredSize = Dimension(JBUI.scale(28), JBUI.scale(28))
        minimumSize = preferredSize
        maximumSize = preferredSize
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(event: MouseEvent) {
                animateTo(1f)
            }

            override fun mouseExited(event: MouseEvent) {
                animateTo(0f)
            }

            override fun mousePressed(event: MouseEvent) {
                repaint()
            }

            override fun mouseReleased(event: MouseEvent) {
                repaint()
            }
        })
    }

    /**
     * A new target while the timer runs just reverses the direction of the next step; start is
     * skipped if the timer is already running.
     */
    private fun animateTo(target: Float) {
        hoverTarget = target
        if (!hoverTimer.isRunning) hoverTimer.start()
    }

    override fun paintComponent(graphics: Graphics) {
        // Works on a copy so the composite and rendering hint do not reach super.paintComponent.
        val g = graphics.create() as Graphics2D
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // Pressed while the pointer is still over the button overrides the fade with full
            // opacity.
            val alpha = if (model.isPressed && model.isArmed) 1f else hoverProgress
            if (alpha > 0f && isEnabled) {
                g.composite = AlphaComposite.SrcOver.derive(alpha.coerceIn(0f, 1f))
                g.color = if (model.isPressed && model.isArmed) {
                    JBColor.namedColor("ActionButton.pressedBackground", JBColor(0xDDE3EC, 0x5A5D60))
                } else {
                    ideHoverBackground()
                }
                val inset = JBUI.scale(2)
                val arc = JBUI.scale(8)
                g.fillRoundRect(inset, inset, width - inset * 2, height - inset * 2, arc, arc)
            }
        } finally {
            g.dispose()
        }
        // Icon and text are drawn after the fill so they sit on top of it.
        super.paintComponent(graphics)
    }

}

/**
 * Theme hover colour, falling back to a light and a dark value when the theme lacks the key.
 */
fun ideHoverBackground(): Color =
    JBColor.namedColor("ActionButton.hoverBackground", JBColor(0xE9EEF6, 0x4B4F52))
