/*
 * Shows a hover tooltip for dependency rows that follows the pointer across a component, leaving
 * popup display, hiding and pointer-over-tip handling to the HelpTooltip base class through
 * myMouseListener. Mouse events go to update, which resolves the item under the pointer and either
 * hides, shows, forwards the move, or schedules a delayed switch to a new row. current holds the
 * item whose content is on screen, and the details link always acts on it. Scrolling, a mouse
 * press, or the component no longer showing all reset state through clear. After dispose, the
 * disposed flag turns every path into a no-op.
 */
package io.brilavio.ui.components

import com.intellij.ide.HelpTooltip
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.text.HtmlChunk
import io.brilavio.BrilaVioBundle
import io.brilavio.model.DependencyMatch
import io.brilavio.ui.table.ConsumerTooltip
import io.brilavio.ui.table.DependencyTooltip
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import javax.swing.JComponent
import javax.swing.JViewport
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.ChangeListener

/**
 * A mouse-tracking variant of [HelpTooltip] that derives the hovered item from
 * the pointer position on every mouse movement, while keeping the built-in
 * popup positioning and the built-in handling of the pointer moving into the
 * tooltip link.
 *
 * One [Timer] hands off between rows.  A single viewport listener hides the
 * tooltip when the enclosing viewport scrolls.
 */
class DependencyInfoTooltip(
    private val component: JComponent,
    private val itemAt: (MouseEvent) -> DependencyMatch?,
    private val showDetails: (DependencyMatch) -> Unit,
) : HelpTooltip(), Disposable {
    /**
     * Item whose title and description were last built; null means no tooltip content is active,
     * so the next hovered item is shown at once.
     */
    private var current: DependencyMatch? = null
    private var disposed = false

    /**
     * Latest event seen while waiting to switch rows; only the last one survives repeated
     * restarts.
     */
    private var nextEvent: MouseEvent? = null

    // Delayed hand-off between rows; restarting it debounces rapid movement.
    private val rowHandoff = Timer(400) {
        // The item is looked up again when the timer fires, so if nothing is under that event any
        // more, nothing is shown.
        nextEvent?.let { event -> itemAt(event)?.let { item -> show(event, item) } }
        nextEvent = null
    }.apply { isRepeats = false }

    // Hides the tooltip whenever the enclosing viewport's position changes.
    private val viewport = SwingUtilities.getAncestorOfClass(JViewport::class.java, component) as? JViewport
    /**
     * Last seen position, so the listener can tell scrolling apart from other viewport changes,
     * which do not hide the tooltip.
     */
    private var viewPosition = viewport?.viewPosition
    private val scroll = ChangeListener {
        val next = viewport?.viewPosition
        if (viewPosition != next) {
            viewPosition = next
            clear()
        }
    }

    private val events = object : MouseAdapter() {
        override fun mouseEntered(event: MouseEvent) = update(event)

        override fun mouseMoved(event: MouseEvent) = update(event)

        override fun mouseExited(event: MouseEvent) {
            cancelHandoff()
            // Let HelpTooltip's own listener handle the exit.
            myMouseListener.mouseExited(event)
        }

        // Any click hides the tooltip and forgets the current item.
        override fun mousePressed(event: MouseEvent) {
            clear()
        }
    }

    private val hierarchy = HierarchyListener { event ->
        if (event.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L && !component.isShowing) {
            clear()
        }
    }

    /**
     * createMouseListeners runs first because later forwarding goes through myMouseListener. The
     * link set here is replaced on every show.
     */
    init {
        createMouseListeners()
        setHideDelay(400)
        setLink(BrilaVioBundle.message("consumer.tooltip.details")) {
            if (disposed) return@setLink

            current?.let(showDetails)
        }
        component.addMouseListener(events)
        component.addMouseMotionListener(events)
        component.addHierarchyListener(hierarchy)
        viewport?.addChangeListener(scroll)
    }

    /**
     * Wraps the base listener so that moving onto the popup stops a pending switch, which would
     * otherwise replace the content under the pointer.
     */
    override fun createIsOverTipMouseListener(): MouseListener {
        val listener = super.createIsOverTipMouseListener()
        return object : MouseAdapter() {
            override fun mouseEntered(event: MouseEvent) {
                // Entering the tip cancels a pending row hand-off.
                cancelHandoff()
                listener.mouseEntered(event)
            }

            override fun mouseExited(event: MouseEvent) = listener.mouseExited(event)
        }
    }

    /**
     * Example: the pointer moves from row A to row B and then to C within 400 ms. current stays A,
     * the timer restarts on each move, and about 400 ms after the last move C is shown. Moving
     * back onto A before then goes to the else branch and cancels the switch.
     */
    private fun update(event: MouseEvent) {
        if (disposed) return

        val item = itemAt(event)
        if (item == null) {
            // Hide through HelpTooltip's own exit handling.
            cancelHandoff()
            myMouseListener.mouseExited(event)
            return
        }

        when {
            // When leaving one row and entering another, rebuild content after
            // a short handoff window.
            current != null && current != item -> {
                nextEvent = event
                rowHandoff.restart()
            }

            else -> {
                cancelHandoff()
                // Nothing is shown yet, so there is no debounce and the content is built right
                // away.
                if (current == null) show(event, item)
                // Same target: use HelpTooltip's existing movement handling.
                else myMouseListener.mouseMoved(event)
            }
        }
    }

    private fun show(event: MouseEvent, item: DependencyMatch) {
        if (disposed) return

        // The old popup is closed before current and the content change, so a switch always
        // redraws the popup.
        hidePopup(true)

        current = item

        val presentation = if (item.consumerDependency != null) {
            ConsumerTooltip.presentation(item)
        } else {
            DependencyTooltip.presentation(item)
        }
        // Link text: a consumer item always gets the consumer label, even when hasDetails is true.
        // Otherwise hasDetails picks the dependency label, and anything else falls back to the
        // open action.
        setLink(
            BrilaVioBundle.message(
                when {
                    item.consumerDependency != null -> "consumer.tooltip.details"
                    presentation.hasDetails -> "dependency.tooltip.details"
                    else -> "table.action.open"
                },
            )
        ) {
            if (!disposed) {
                current?.let(showDetails)
            }
        }
        setPlainTextTitle(presentation.title)
        setDescription(HtmlChunk.raw(presentation.description))
        // Show through HelpTooltip's own listener.
        myMouseListener.mouseEntered(event)
    }

    private fun cancelHandoff() {
        rowHandoff.stop()
        nextEvent = null
    }

    /**
     * Public so owners can reset the tooltip. Because current becomes null, the next hover shows
     * content without delay.
     */
    fun clear() {
        cancelHandoff()
        current = null
        hidePopup(true)
    }

    /**
     * The flag is set before clear, so timer or link callbacks that are still queued return early.
     */
    override fun dispose() {
        disposed = true
        clear()
        component.removeMouseListener(events)
        component.removeMouseMotionListener(events)
        component.removeHierarchyListener(hierarchy)
        viewport?.removeChangeListener(scroll)
    }
}
