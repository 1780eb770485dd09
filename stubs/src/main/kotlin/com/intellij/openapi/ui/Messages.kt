// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): message, question and input dialogs (Messages, InputValidator, MessageDialogBuilder) as JOptionPane dialogs. Written from the plug-in's calls.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.UIManager

/** Checks the text of an input dialog: OK is accepted only when it answers true. */
interface InputValidator {
    fun checkInput(inputString: String?): Boolean
}

/** Modal JOptionPane dialogs over the active window; each returns what the user answered. */
object Messages {
    const val YES = 0
    const val NO = 1

    @JvmStatic
    fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")

    /** YES or NO; closing the dialog counts as NO. */
    @JvmStatic
    fun showYesNoDialog(project: Project?, message: String, title: String, icon: Icon?): Int {
        val answer = JOptionPane.showOptionDialog(
            activeWindow(), message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
            icon, arrayOf("Yes", "No"), "Yes",
        )
        return if (answer == 0) YES else NO
    }

    /** The entered text, or null when cancelled; asks again while [validator] rejects the text. */
    @JvmStatic
    fun showInputDialog(
        project: Project?,
        message: String?,
        title: String?,
        icon: Icon?,
        initialValue: String?,
        validator: InputValidator?,
    ): String? {
        var value = initialValue
        while (true) {
            value = JOptionPane.showInputDialog(
                activeWindow(), message, title, JOptionPane.QUESTION_MESSAGE, icon, null, value,
            ) as String? ?: return null
            if (validator == null || (validator.checkInput(value))) return value
        }
    }

    @JvmStatic
    fun showErrorDialog(project: Project?, message: String, title: String) {
        JOptionPane.showMessageDialog(activeWindow(), message, title, JOptionPane.ERROR_MESSAGE)
    }
}

/** Builds a question dialog step by step and asks it. */
abstract class MessageDialogBuilder protected constructor(
    protected val title: String,
    protected val message: String,
) {
    class YesNo internal constructor(title: String, message: String) : MessageDialogBuilder(title, message) {
        private var yesText = "Yes"
        private var noText = "No"

        fun yesText(text: String): YesNo = apply { yesText = text }

        fun noText(text: String): YesNo = apply { noText = text }

        /** True when the user picks the yes button; closing the dialog counts as no. */
        fun ask(parent: Component?): Boolean = JOptionPane.showOptionDialog(
            parent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
            null, arrayOf(yesText, noText), yesText,
        ) == 0
    }

    companion object {
        @JvmStatic
        fun yesNo(title: String, message: String): YesNo = YesNo(title, message)
    }
}
