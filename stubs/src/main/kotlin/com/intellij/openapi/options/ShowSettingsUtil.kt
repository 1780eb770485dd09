// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): opening settings pages in a dialog with OK/Apply/Cancel. Written from the plug-in's calls.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.activeWindow
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.Timer
import javax.swing.WindowConstants

/**
 * Opens settings pages. A page is looked up by class among [configurableClasses] (the host fills
 * it from plugin.xml, parents before children), taking the first registered class that is the
 * requested class or a subclass of it; an unregistered class is used itself. The page is made
 * through its no-argument constructor.
 */
class ShowSettingsUtil {
    val configurableClasses: MutableList<Class<out Configurable>> = mutableListOf()

    fun showSettingsDialog(project: Project?, configurableClass: Class<out Configurable>) {
        val pageClass = configurableClasses.firstOrNull { configurableClass.isAssignableFrom(it) } ?: configurableClass
        editConfigurable(project, pageClass.getDeclaredConstructor().newInstance())
    }

    /**
     * Shows [configurable] in a modal dialog titled with its display name. Apply is enabled while
     * the page reports changes; OK applies changes and closes; a ConfigurationException from apply
     * is shown and keeps the dialog open.
     */
    fun editConfigurable(project: Project?, configurable: Configurable) {
        val owner = activeWindow()
        val dialog = JDialog(owner, configurable.getDisplayName(), Dialog.ModalityType.APPLICATION_MODAL)
        dialog.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        val okButton = JButton("OK")
        val cancelButton = JButton("Cancel")
        val applyButton = JButton("Apply")
        val modifiedCheck = Timer(300) { applyButton.isEnabled = configurable.isModified() }

        fun applied(): Boolean = try {
            if (configurable.isModified()) configurable.apply()
            applyButton.isEnabled = configurable.isModified()
            true
        } catch (error: ConfigurationException) {
            JOptionPane.showMessageDialog(dialog, error.message, error.title, JOptionPane.ERROR_MESSAGE)
            false
        }

        fun close() {
            modifiedCheck.stop()
            dialog.isVisible = false
            dialog.dispose()
        }

        okButton.addActionListener { if (applied()) close() }
        applyButton.addActionListener { applied() }
        cancelButton.addActionListener { close() }
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = close()
        })
        dialog.contentPane = JPanel(BorderLayout()).apply {
            configurable.createComponent()?.let { add(it, BorderLayout.CENTER) }
            add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
                border = BorderFactory.createEmptyBorder(4, 8, 4, 8)
                add(okButton)
                add(cancelButton)
                add(applyButton)
            }, BorderLayout.SOUTH)
        }
        applyButton.isEnabled = configurable.isModified()
        dialog.rootPane.defaultButton = okButton
        dialog.pack()
        dialog.setLocationRelativeTo(owner)
        modifiedCheck.start()
        try {
            dialog.isVisible = true
        } finally {
            modifiedCheck.stop()
            configurable.disposeUIResources()
        }
    }

    companion object {
        private val instance = ShowSettingsUtil()

        @JvmStatic
        fun getInstance(): ShowSettingsUtil = instance
    }
}
