/*
 * A dialog that asks for the name of a new Git branch to create from a base across one or more
 * repositories. It also offers whether to check the branch out. The name is checked with Git's
 * branch-name validator for all the repositories, and an invalid name blocks OK. The read-only
 * list shows which repository roots are affected. Callers read branchName and checkout after the
 * dialog closes.
 */
package io.brilavio.ui.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.TextFieldWithAutoCompletion
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import git4idea.repo.GitRepository
import git4idea.validators.GitNewBranchNameValidator
import io.brilavio.BrilaVioBundle
import io.brilavio.ui.components.TextContextMenu
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel

class CreateGitBranchDialog(
  project: Project,
  private val repositories: List<GitRepository>,
  base: String,
  suggestedName: String,
) : DialogWrapper(project) {
  private val validator = GitNewBranchNameValidator.newInstance(repositories)
  private val nameField = TextFieldWithAutoCompletion.create(
    project,
    repositories.flatMap { it.branches.localBranches }.map { it.name.substringBeforeLast('/', "") }.filter(String::isNotEmpty).distinct().map { "$it/" },
    true,
    suggestedName,
  )
  private val checkoutBox = JBCheckBox(BrilaVioBundle.message("git.new.branch.checkout"), true)

  val branchName: String get() = nameField.text.trim()
  val checkout: Boolean get() = checkoutBox.isSelected
  override fun getPreferredFocusedComponent(): JComponent = nameField

  init {
    title = BrilaVioBundle.message("git.new.branch.from", base)
    setOKButtonText(BrilaVioBundle.message("git.new.branch.create"))
    // DialogWrapper.init() builds the content through createCenterPanel, so it must run after the
    // fields above exist. The context menu and selection below need the components it creates.
    init()
    TextContextMenu.installRecursively(rootPane)
    // Selecting the suggested name means that typing replaces it instead of appending to it.
    nameField.selectAll()
  }

  override fun createCenterPanel(): JComponent = JPanel(BorderLayout(0, JBUI.scale(8))).apply {
    add(JPanel(BorderLayout(JBUI.scale(8), 0)).apply {
      add(JBLabel(BrilaVioBundle.message("git.new.branch.name")), BorderLayout.WEST)
      add(nameField, BorderLayout.CENTER)
    }, BorderLayout.NORTH)
    add(JBScrollPane(JBTextArea(repositories.joinToString("\n") { it.root.presentableUrl }).apply { isEditable = false }).apply {
      // The list height grows by 20 per repository, up to five. One repository gives 30 and five
      // or more give 110 before scaling.
      preferredSize = Dimension(JBUI.scale(440), JBUI.scale(repositories.size.coerceAtMost(5) * 20 + 10))
    }, BorderLayout.CENTER)
    add(checkoutBox, BorderLayout.SOUTH)
  }

  /**
   * Falls back to a generic message when the validator rejects the name but supplies no text.
   */
  override fun doValidate(): ValidationInfo? = if (validator.checkInput(branchName)) null
  else ValidationInfo(validator.getErrorText(branchName) ?: BrilaVioBundle.message("git.new.branch.invalid"), nameField)
}
