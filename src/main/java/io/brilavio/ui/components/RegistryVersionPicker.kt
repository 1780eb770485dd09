/*
 * Shows a searchable list of registry versions in the reverse of RegistryVersionOrder, with each
 * version's tag names drawn as badges, and reports the chosen version through onChoose. Every edit
 * of the search text calls rebuild, which refills the list model from options and tries to keep
 * the current selection. A refresh sets loading and calls onRefresh; the caller must then call
 * replaceVersions or showRefreshError, and both clear loading again. createPopup wraps the panel
 * in a JBPopup whose cancel callback reads isPinned, so a pinned popup closes only on Escape or
 * the close button.
 */
package io.brilavio.ui.components

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ActiveComponent
import com.intellij.ui.JBColor
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import io.brilavio.BrilaVioBundle
import io.brilavio.services.RegistryVersionOrder
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.FlowLayout
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * tags maps a tag name to the version it points at; reference fills the header label, and
 * preferredVersion is selected at start when it survives the initial filter, otherwise the first
 * row is.
 */
class RegistryVersionPicker(
    versions: List<String>,
    tags: Map<String, String>,
    reference: String,
    preferredVersion: String?,
    hint: String = BrilaVioBundle.message("consumer.version.install.hint"),
) : JPanel(BorderLayout(0, JBUI.scale(8))) {
    /**
     * One list row: a version plus the sorted names of every tag that points at it.
     */
    data class Option(val version: String, val tags: List<String>)

    /**
     * Duplicates are dropped before sorting, and each version collects the tag keys whose value
     * equals it, e.g. tags {latest: "2.0", next: "2.0"} gives Option("2.0", [latest, next]);
     * replaceVersions reassigns this list.
     */
    private var options = versions.distinct().sortedWith(RegistryVersionOrder.reversed()).map { version -> Option(version, tags.filterValues { it == version }.keys.sorted()) }
    private val search = SearchTextField(false)
    private val model = DefaultListModel<Option>()
    val versionList = JBList(model)
    val applyButton = JButton(BrilaVioBundle.message("consumer.version.use"))
    val refreshButton = SmallActionButton(BrilaVioIcons.updateRegistry).apply {
        toolTipText = BrilaVioBundle.message("consumer.transitive.refresh")
        accessibleContext.accessibleName = toolTipText
        isFocusable = false
    }
    /**
     * Lazy, so the ActionButton is built only when pinButton is first read; updatePinButton checks
     * isInitialized so unpin before createPopup does not build it.
     */
    private val nativePinButton = lazy {
        val action = object : ToggleAction(
            BrilaVioBundle.message("consumer.version.pin.window"),
            BrilaVioBundle.message("consumer.version.pin.window"),
            AllIcons.General.Pin_tab,
        ) {
            override fun isDumbAware(): Boolean = true
            override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
            override fun isSelected(event: AnActionEvent): Boolean = isPinned
            // Toggling writes isPinned, which shouldCancelPopup reads, then refreshes the button's
            // look and tooltip.
            override fun setSelected(event: AnActionEvent, state: Boolean) {
                isPinned = state
                updatePinButton()
            }
        }
        ActionButton(
            action,
            action.templatePresentation.clone(),
            "BrilaVio.VersionPicker",
            ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE,
        )
    }
    val pinButton: ActionButton get() = nativePinButton.value
    val closeButton = SmallActionButton(AllIcons.General.Close).apply {
        toolTipText = BrilaVioBundle.message("consumer.version.close")
        accessibleContext.accessibleName = toolTipText
    }
    var isPinned = false
        private set
    private val statusLabel = JBLabel().apply { isVisible = false }
    /**
     * True from a refresh until replaceVersions or showRefreshError; while set, choose does
     * nothing and the apply button stays disabled.
     */
    private var loading = false
    var onChoose: (String) -> Unit = {}
    var onRefresh: () -> Unit = {}
    var onClose: () -> Unit = {}

    init {
        TextContextMenu.install(search.textEditor)
        border = JBUI.Borders.empty(10)
        search.textEditor.emptyText.text = BrilaVioBundle.message("consumer.version.search")
        search.textEditor.accessibleContext.accessibleName = BrilaVioBundle.message("consumer.version.search")

        val top = JPanel(BorderLayout(0, JBUI.scale(6)))
        val refreshBar = JPanel(BorderLayout(JBUI.scale(8), 0)).apply {
            add(JBLabel(BrilaVioBundle.message("consumer.version.reference", reference)), BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, JBUI.scale(4), 0)).apply {
                isOpaque = false
                add(refreshButton)
            }, BorderLayout.EAST)
        }
        top.add(refreshBar, BorderLayout.NORTH)
        top.add(search, BorderLayout.CENTER)
        top.add(statusLabel, BorderLayout.SOUTH)
        add(top, BorderLayout.NORTH)
        versionList.selectionMode = ListSelectionModel.SINGLE_SELECTION
        versionList.visibleRowCount = 10
        versionList.emptyText.text = BrilaVioBundle.message("consumer.version.no.matches")
        versionList.cellRenderer = VersionRenderer()
        val scroll = JBScrollPane(versionList).apply { preferredSize = Dimension(JBUI.scale(440), JBUI.scale(280)) }
        add(scroll, BorderLayout.CENTER)

        val bottom = JPanel(BorderLayout(0, JBUI.scale(6)))
        bottom.add(JBLabel(hint), BorderLayout.NORTH)
        bottom.add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply { add(applyButton) }, BorderLayout.SOUTH)
        add(bottom, BorderLayout.SOUTH)
        // Runs before the document listener is attached, so it is the only rebuild that gets the
        // preferred version passed in.
        rebuild(preferredVersion)
        search.textEditor.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = rebuild()
            override fun removeUpdate(e: DocumentEvent) = rebuild()
            override fun changedUpdate(e: DocumentEvent) = rebuild()
        })
        // Keeps the apply button in step with the selection, using the same rule as rebuild and
        // setLoading.
        versionList.addListSelectionListener { applyButton.isEnabled = !loading && versionList.selectedValue != null }
        refreshButton.addActionListener { setLoading(true); onRefresh() }
        // Unpinning first makes shouldCancelPopup return true, so the popup's cancel is not vetoed
        // by its own callback.
        closeButton.addActionListener { unpin(); onClose() }
        applyButton.addActionListener { choose() }
        versionList.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                val row = versionList.locationToIndex(event.point)
                // locationToIndex returns the nearest row even for a click in the blank space
                // below the last row, so the cell bounds test makes such double-clicks do nothing.
                if (event.button == MouseEvent.BUTTON1 && event.clickCount == 2 && row >= 0 && versionList.getCellBounds(row, row).contains(event.point)) choose()
            }
        })
        search.textEditor.registerKeyboardAction({ choose() }, KeyStroke.getKeyStroke("ENTER"), WHEN_FOCUSED)
        versionList.registerKeyboardAction({ choose() }, KeyStroke.getKeyStroke("ENTER"), WHEN_FOCUSED)
        // Down in the search field moves focus into the list and selects the first row if nothing
        // is selected; an empty list leaves focus where it is.
        search.textEditor.registerKeyboardAction({ if (!model.isEmpty) { if (versionList.selectedIndex < 0) versionList.selectedIndex = 0; versionList.requestFocusInWindow() } }, KeyStroke.getKeyStroke("DOWN"), WHEN_FOCUSED)
    }

    val searchEditor: JComponent get() = search.textEditor

    /**
     * With no argument it reads the event being dispatched: unpinned always cancels, pinned
     * cancels only on an Escape key event, so a click outside a pinned popup (a MouseEvent)
     * returns false and the popup stays open.
     */
    fun shouldCancelPopup(event: AWTEvent? = EventQueue.getCurrentEvent()): Boolean =
        !isPinned || (event as? KeyEvent)?.keyCode == KeyEvent.VK_ESCAPE

    /** Builds the picker popup with pin and close buttons in the title bar. */
    fun createPopup(title: String): JBPopup {
        // Reading pinButton here initializes the lazy button, so the updatePinButton call below
        // does take effect.
        val titleActions = JPanel(FlowLayout(FlowLayout.RIGHT, JBUI.scale(4), 0)).apply {
            isOpaque = false
            add(closeButton)
            add(pinButton)
        }
        updatePinButton()
        val popup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(this, searchEditor)
            .setTitle(title)
            .setRequestFocus(true)
            .setResizable(true)
            .setMovable(true)
            .setCommandButton(object : ActiveComponent.Adapter() {
                override fun getComponent(): JComponent = titleActions
            })
            .setCancelCallback { shouldCancelPopup() }
            .createPopup()
        // Replaces any onClose set earlier, so the close button cancels this popup once it has
        // unpinned.
        onClose = { popup.cancel() }
        return popup
    }

    fun unpin() {
        isPinned = false
        updatePinButton()
    }

    private fun updatePinButton() {
        if (!nativePinButton.isInitialized()) return
        Toggleable.setSelected(pinButton.presentation, isPinned)
        pinButton.toolTipText = BrilaVioBundle.message(if (isPinned) "consumer.version.unpin" else "consumer.version.pin.window")
        pinButton.accessibleContext.accessibleName = pinButton.toolTipText
    }

    /**
     * The default argument keeps the current row when it still matches; matching is
     * case-insensitive on the version or any tag, so the filter "next" keeps "2.0" through its
     * tag, and an empty filter keeps every row. If the preferred version is gone the first row is
     * taken, and an empty model gives -1, which clears the selection.
     */
    private fun rebuild(preferred: String? = versionList.selectedValue?.version) {
        val filter = search.text.trim()
        model.clear()
        options.filter { it.version.contains(filter, true) || it.tags.any { tag -> tag.contains(filter, true) } }.forEach(model::addElement)
        val selected = (0 until model.size).firstOrNull { model[it].version == preferred } ?: if (model.isEmpty) -1 else 0
        versionList.selectedIndex = selected
        if (selected >= 0) versionList.ensureIndexIsVisible(selected)
        applyButton.isEnabled = !loading && versionList.selectedValue != null
    }

    /**
     * Builds options the same way as the constructor, ends loading, hides any earlier error label,
     * then rebuilds while trying to keep the selected version.
     */
    fun replaceVersions(versions: List<String>, tags: Map<String, String>) {
        options = versions.distinct().sortedWith(RegistryVersionOrder.reversed()).map { Option(it, tags.filterValues { tag -> tag == it }.keys.sorted()) }
        setLoading(false); statusLabel.isVisible = false; rebuild()
    }

    /**
     * The refresh button is set enabled whatever the value, and the apply rule matches the
     * selection listener.
     */
    fun setLoading(value: Boolean) { loading = value; refreshButton.isEnabled = true; applyButton.isEnabled = !value && versionList.selectedValue != null }

    /**
     * The label shows a fixed failure text with a warning icon; the given message appears only as
     * its tooltip. Loading ends, so the old list can still be chosen.
     */
    fun showRefreshError(message: String) {
        setLoading(false)
        statusLabel.text = BrilaVioBundle.message("consumer.versions.failed")
        statusLabel.toolTipText = message
        statusLabel.icon = AllIcons.General.Warning
        statusLabel.isVisible = true
    }

    /**
     * Does nothing while loading or when no row is selected.
     */
    private fun choose() { if (!loading) versionList.selectedValue?.version?.let(onChoose) }

    /**
     * One panel is reused for every row, so each call must reset colours, text and badges.
     */
    private class VersionRenderer : JPanel(BorderLayout(JBUI.scale(12), 0)), ListCellRenderer<Option> {
        private val version = JBLabel()
        private val badges = JPanel(FlowLayout(FlowLayout.RIGHT, JBUI.scale(4), 0)).apply { isOpaque = false }
        init {
            border = JBUI.Borders.empty(6, 8)
            add(version, BorderLayout.CENTER)
            add(badges, BorderLayout.EAST)
        }
        override fun getListCellRendererComponent(list: JList<out Option>, value: Option, index: Int, selected: Boolean, focused: Boolean): Component {
            background = if (selected) list.selectionBackground else list.background
            version.foreground = if (selected) list.selectionForeground else list.foreground
            version.text = value.version
            // Badges left from the row drawn before are removed, or tags would pile up across
            // rows.
            badges.removeAll()
            value.tags.forEach { tag -> badges.add(JBLabel(tag).apply { isOpaque = true; background = JBColor(0xE8F0FE, 0x294260); foreground = JBColor(0x2455A4, 0xA8CBFF); border = JBUI.Borders.empty(2, 6) }) }
            // e.g. "2.0 · latest, next", or just "2.0" when the version has no tags.
            toolTipText = value.version + (if (value.tags.isEmpty()) "" else " · " + value.tags.joinToString(", "))
            return this
        }
    }
}
