// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): ToolbarDecorator, which puts a table in a panel
// under a row of Add / Remove / Edit buttons that run the given actions. Written from the plug-in's calls.
package com.intellij.ui

import com.intellij.icons.AllIcons
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.UIManager

/**
 * Remove is enabled while rows are selected and the remove updater (if any) agrees; Edit while exactly one row is
 * selected. Each action gets the button that was pressed.
 */
class ToolbarDecorator private constructor(private val table: JTable) {
    private var addAction: ((JButton) -> Unit)? = null
    private var removeAction: ((JButton) -> Unit)? = null
    private var editAction: ((JButton) -> Unit)? = null
    private var removeActionUpdater: (() -> Boolean)? = null
    private var preferredSize: Dimension? = null

    fun setAddAction(action: (JButton) -> Unit): ToolbarDecorator = apply { addAction = action }

    fun setRemoveAction(action: (JButton) -> Unit): ToolbarDecorator = apply { removeAction = action }

    fun setEditAction(action: (JButton) -> Unit): ToolbarDecorator = apply { editAction = action }

    fun setRemoveActionUpdater(updater: () -> Boolean): ToolbarDecorator = apply { removeActionUpdater = updater }

    /** The stand-in has no move up / move down buttons. */
    fun disableUpDownActions(): ToolbarDecorator = this

    fun setPreferredSize(size: Dimension): ToolbarDecorator = apply { preferredSize = size }

    fun createPanel(): JPanel {
        val toolbar = JPanel(FlowLayout(FlowLayout.LEFT, 2, 2))
        val add = addAction?.let { button(AllIcons.General.Add, "Add", it) }
        val remove = removeAction?.let { button(MinusIcon, "Remove", it) }
        val edit = editAction?.let { button(AllIcons.Actions.Edit, "Edit", it) }
        listOfNotNull(add, remove, edit).forEach(toolbar::add)
        fun update() {
            val selected = table.selectedRowCount
            remove?.isEnabled = selected > 0 && removeActionUpdater?.invoke() != false
            edit?.isEnabled = selected == 1
        }
        table.selectionModel.addListSelectionListener { update() }
        table.model.addTableModelListener { update() }
        update()
        val scroll = JScrollPane(table).apply { this@ToolbarDecorator.preferredSize?.let { preferredSize = it } }
        return JPanel(BorderLayout()).apply {
            add(toolbar, BorderLayout.NORTH)
            add(scroll, BorderLayout.CENTER)
        }
    }

    private fun button(icon: Icon, tooltip: String, action: (JButton) -> Unit): JButton = JButton(icon).apply {
        toolTipText = tooltip
        isFocusable = false
        isContentAreaFilled = false
        preferredSize = Dimension(24, 24)
        addActionListener { action(this) }
    }

    private object MinusIcon : Icon {
        override fun getIconWidth(): Int = 16
        override fun getIconHeight(): Int = 16
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            g.color = UIManager.getColor("Label.foreground") ?: Color.DARK_GRAY
            g.fillRect(x + 3, y + 7, 10, 2)
        }
    }

    companion object {
        @JvmStatic
        fun createDecorator(table: JTable): ToolbarDecorator = ToolbarDecorator(table)
    }
}
