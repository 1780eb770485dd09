// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the status bar at the bottom of a project window,
// a Swing panel showing each added widget as a label (icon, tooltip, click), and the widget interfaces.
// Written from the plug-in's calls.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.Consumer
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

interface StatusBarWidget : Disposable {
    fun ID(): String

    fun getPresentation(): WidgetPresentation?

    fun install(statusBar: StatusBar)

    interface WidgetPresentation {
        fun getTooltipText(): String?

        fun getClickConsumer(): Consumer<MouseEvent>?
    }

    interface IconPresentation : WidgetPresentation {
        fun getIcon(): Icon?
    }
}

interface StatusBarWidgetFactory {
    fun getId(): String

    fun getDisplayName(): String

    fun isAvailable(project: Project): Boolean

    fun canBeEnabledOn(statusBar: StatusBar): Boolean

    fun createWidget(project: Project): StatusBarWidget
}

class StatusBar : JPanel(FlowLayout(FlowLayout.RIGHT, 6, 2)) {
    private val labels = LinkedHashMap<String, Pair<StatusBarWidget, JLabel>>()

    /** Shows widget in this bar, installs it, and removes and disposes it with parentDisposable. */
    fun addWidget(widget: StatusBarWidget, parentDisposable: Disposable) {
        val label = JLabel()
        label.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                widget.getPresentation()?.getClickConsumer()?.consume(event)
            }
        })
        labels[widget.ID()] = widget to label
        add(label)
        Disposer.register(parentDisposable, widget)
        Disposer.register(widget) {
            labels.remove(widget.ID())
            remove(label)
            revalidate()
            repaint()
        }
        widget.install(this)
        updateWidget(widget.ID())
    }

    /** Reads the widget's presentation again into its label. */
    fun updateWidget(widgetID: String) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater { updateWidget(widgetID) }
            return
        }
        val (widget, label) = labels[widgetID] ?: return
        val presentation = widget.getPresentation()
        label.icon = (presentation as? StatusBarWidget.IconPresentation)?.getIcon()
        label.toolTipText = presentation?.getTooltipText()
        revalidate()
        repaint()
    }
}
