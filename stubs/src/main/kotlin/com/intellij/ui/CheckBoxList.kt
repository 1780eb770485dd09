// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): CheckBoxList, a JList whose rows are check boxes,
// one per item. A click on a row's check box or Space on the selected rows toggles them. Written from the plug-in's
// calls.
package com.intellij.ui

import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities

/**
 * Keeps each item and its check box at the same index in two parallel lists, so lookups by item go
 * through its index. It derives from plain Swing JList, unlike the platform's CheckBoxList, which
 * extends JBList and so takes on that class's look and behaviour.
 */
class CheckBoxList<T> : JList<JCheckBox>() {
    private val rows = DefaultListModel<JCheckBox>()
    private val items = mutableListOf<T>()

    init {
        model = rows
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        cellRenderer = ListCellRenderer<JCheckBox> { list, checkBox, _, selected, _ ->
            checkBox.apply {
                isOpaque = true
                font = list.font
                isEnabled = list.isEnabled
                background = if (selected) list.selectionBackground else list.background
                foreground = if (selected) list.selectionForeground else list.foreground
            }
        }
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(event: MouseEvent) {
                if (!SwingUtilities.isLeftMouseButton(event)) return
                val index = locationToIndex(event.point)
                if (index < 0) return
                val bounds = getCellBounds(index, index) ?: return
                if (!bounds.contains(event.point)) return
                val checkBox = rows.getElementAt(index)
                val rendered = cellRenderer.getListCellRendererComponent(this@CheckBoxList, checkBox, index, isSelectedIndex(index), false)
                rendered.setBounds(0, 0, bounds.width, bounds.height)
                (rendered as? JComponent)?.let { layoutTree(it) }
                val hit = SwingUtilities.getDeepestComponentAt(rendered, event.x - bounds.x, event.y - bounds.y)
                if (hit === checkBox || rendered === checkBox) toggle(index)
            }
        })
        registerKeyboardAction(
            { selectedIndices.forEach(::toggle) },
            KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
            JComponent.WHEN_FOCUSED,
        )
    }

    private fun layoutTree(component: JComponent) {
        component.doLayout()
        component.components.forEach { (it as? JComponent)?.let(::layoutTree) }
    }

    private fun toggle(index: Int) {
        val checkBox = rows.getElementAt(index)
        checkBox.isSelected = !checkBox.isSelected
        repaint(getCellBounds(index, index))
    }

    /** Replaces the rows with one unchecked box per item, labelled by [converter]. */
    fun setItems(items: List<T>, converter: (T) -> String?) {
        this.items.clear()
        rows.clear()
        items.forEach { item ->
            this.items += item
            rows.addElement(JCheckBox(converter(item).orEmpty()))
        }
    }

    fun setItemSelected(item: T, selected: Boolean) {
        val index = items.indexOf(item)
        if (index < 0) return
        rows.getElementAt(index).isSelected = selected
        repaint()
    }

    fun isItemSelected(index: Int): Boolean = index in 0 until rows.size() && rows.getElementAt(index).isSelected
}
