// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): modal dialogs with OK/Cancel and validation (DialogWrapper as a JDialog, ValidationInfo). Written from the plug-in's calls.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRootPane
import javax.swing.KeyStroke
import javax.swing.Timer
import javax.swing.WindowConstants

/** A problem doValidate reports: its message is shown above the buttons and [component] gets the focus. */
class ValidationInfo(val message: String, val component: JComponent? = null)

/** The window a dialog or message belongs to: the one that has the focus, if any. */
internal fun activeWindow(): Window? =
    KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow?.takeIf { it.isShowing }

/**
 * A modal JDialog over the active window. Subclasses set title and button texts, call init() to
 * build it from createCenterPanel, and open it with showAndGet(). OK first asks doValidate:
 * a problem is shown in red above the buttons, focuses its component and keeps the dialog open;
 * otherwise doOKAction closes it as accepted. Cancel, Escape and closing the window close it as not
 * accepted.
 */
abstract class DialogWrapper(project: Project?) {
    private val dialog = JDialog(activeWindow(), Dialog.ModalityType.APPLICATION_MODAL).apply {
        defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
    }
    private val okButton = JButton("OK")
    private val cancelButton = JButton("Cancel")
    private val errorLabel = JLabel().apply {
        foreground = Color(0xC7, 0x22, 0x2D)
        border = BorderFactory.createEmptyBorder(0, 4, 0, 4)
    }

    // While a problem is shown, validation runs again so it clears once the input is fixed.
    private val revalidation = Timer(400) { showProblem(doValidate()) }

    private var accepted = false

    var title: String
        get() = dialog.title.orEmpty()
        set(value) {
            dialog.title = value
        }

    val rootPane: JRootPane get() = dialog.rootPane

    abstract fun createCenterPanel(): JComponent?

    open fun getPreferredFocusedComponent(): JComponent? = null

    open fun doValidate(): ValidationInfo? = null

    open fun doOKAction() {
        close(true)
    }

    private fun doCancelAction() {
        close(false)
    }

    fun setOKButtonText(text: String) {
        okButton.text = text
    }

    /** Builds the dialog's content; subclasses call it once their fields exist. */
    protected fun init() {
        okButton.addActionListener { okClicked() }
        cancelButton.addActionListener { doCancelAction() }
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(okButton)
            add(cancelButton)
        }
        val south = JPanel(BorderLayout()).apply {
            add(errorLabel, BorderLayout.CENTER)
            add(buttons, BorderLayout.EAST)
        }
        dialog.contentPane = JPanel(BorderLayout(0, 8)).apply {
            border = BorderFactory.createEmptyBorder(10, 10, 6, 10)
            createCenterPanel()?.let { add(it, BorderLayout.CENTER) }
            add(south, BorderLayout.SOUTH)
        }
        dialog.rootPane.defaultButton = okButton
        dialog.rootPane.registerKeyboardAction(
            { doCancelAction() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowOpened(e: WindowEvent) {
                getPreferredFocusedComponent()?.requestFocusInWindow()
            }

            override fun windowClosing(e: WindowEvent) = doCancelAction()
        })
        dialog.pack()
        dialog.setLocationRelativeTo(dialog.owner)
    }

    /** Shows the dialog, waits until it closes and tells whether it closed with OK. */
    fun showAndGet(): Boolean {
        dialog.isVisible = true
        return accepted
    }

    private fun close(accepted: Boolean) {
        this.accepted = accepted
        revalidation.stop()
        dialog.isVisible = false
        dialog.dispose()
    }

    private fun okClicked() {
        val problem = doValidate()
        showProblem(problem)
        if (problem != null) {
            problem.component?.requestFocusInWindow()
            return
        }
        doOKAction()
    }

    private fun showProblem(problem: ValidationInfo?) {
        errorLabel.text = problem?.message.orEmpty()
        if (problem == null) revalidation.stop() else if (dialog.isVisible) revalidation.start()
    }
}
