/*
 * Builds a searchable checklist of service names whose checked state survives filtering and is
 * reported through onApply. Typing rebuilds the list from services, keys move focus and toggle
 * rows, and Apply or Ctrl+Enter hands a copy of the gathered selection to the callback. Checks
 * live in the list rows until rememberSelection copies them into selection, so that copy must
 * happen before the rows are replaced.
 */
package io.brilavio.ui.components

import com.intellij.ui.CheckBoxList
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import io.brilavio.BrilaVioBundle
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class ServicesFilterPanel(
    private val services: List<String>,
    selected: Set<String>
) : JPanel(BorderLayout(0, JBUI.scale(8))) {
    private val search = SearchTextField(false)
    private val list = CheckBoxList<String>()
    /**
     * Checked names across every filter pass, including names the search currently hides; starts
     * as a mutable copy of selected.
     */
    private val selection = selected.toMutableSet()
    /**
     * Services shown in the list, in row order, so row indexes map into it; it starts empty, so
     * the first rememberSelection does nothing.
     */
    private var visibleServices: List<String> = emptyList()
    var onApply: (Set<String>) -> Unit = {}

    init {
        TextContextMenu.install(search.textEditor)
        border = JBUI.Borders.empty(8)
        search.textEditor.emptyText.text = BrilaVioBundle.message("filter.services.search")
        list.visibleRowCount = 12
        add(search, BorderLayout.NORTH)
        val scrollPane = JBScrollPane(list)
        scrollPane.preferredSize = Dimension(JBUI.scale(340), JBUI.scale(280))
        add(scrollPane, BorderLayout.CENTER)

        val south = JPanel(FlowLayout(FlowLayout.RIGHT))
        val clear = JButton(BrilaVioBundle.message("action.clear"))
        // Clear reports an empty set without unchecking rows or emptying selection.
        clear.addActionListener { onApply(emptySet()) }
        south.add(clear)
        val apply = JButton(BrilaVioBundle.message("action.apply"))
        apply.addActionListener { applySelection() }
        south.add(apply)
        add(south, BorderLayout.SOUTH)

        rebuild()

        search.textEditor.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = rebuild()
            override fun removeUpdate(e: DocumentEvent) = rebuild()
            override fun changedUpdate(e: DocumentEvent) = rebuild()
        })

        list.registerKeyboardAction(
            {
                // getOrNull skips the toggle when no row is selected and selectedIndex is -1.
                visibleServices.getOrNull(list.selectedIndex)?.let {
                    list.setItemSelected(it, !list.isItemSelected(list.selectedIndex))
                }
            },
            KeyStroke.getKeyStroke("ENTER"),
            JComponent.WHEN_FOCUSED
        )
        search.textEditor.registerKeyboardAction(
            {
                // Down moves focus into the list at the first row, only when the filter left some
                // rows.
                if (visibleServices.isNotEmpty()) {
                    list.selectedIndex = 0
                    list.requestFocusInWindow()
                }
            },
            KeyStroke.getKeyStroke("DOWN"),
            JComponent.WHEN_FOCUSED
        )
        search.textEditor.registerKeyboardAction(
            {
                // Enter in the search field toggles the first visible row and then moves focus to
                // the list; with no rows it only moves focus.
                visibleServices.firstOrNull()?.let { list.setItemSelected(it, !list.isItemSelected(0)) }
                list.requestFocusInWindow()
            },
            KeyStroke.getKeyStroke("ENTER"),
            JComponent.WHEN_FOCUSED
        )
        // Ctrl+Enter applies from any focused child of the panel, not only the list.
        registerKeyboardAction(
            { applySelection() },
            KeyStroke.getKeyStroke("ctrl ENTER"),
            WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        )
    }

    fun getSearchEditor(): javax.swing.JComponent = search.textEditor

    private fun rememberSelection() {
        // Copies each visible row's check back into selection by index and leaves hidden names
        // untouched.
        visibleServices.forEachIndexed { index, service ->
            if (list.isItemSelected(index)) selection.add(service) else selection.remove(service)
        }
    }

    private fun rebuild() {
        // Must run before visibleServices is replaced, because it reads rows by their old
        // positions.
        rememberSelection()
        val query = search.text.trim()
        // Case-insensitive substring match on the trimmed text; an empty query keeps every
        // service, and "pay" keeps "PaymentService".
        visibleServices = services.filter { it.contains(query, ignoreCase = true) }
        list.setItems(visibleServices) { it }
        // Restores each new row's check from selection.
        visibleServices.forEach { list.setItemSelected(it, it in selection) }
        if (visibleServices.isNotEmpty()) {
            list.selectedIndex = 0
        }
    }

    private fun applySelection() {
        rememberSelection()
        // Passes a copy, so later edits to selection do not change the set the callback received.
        onApply(selection.toSet())
    }
}
