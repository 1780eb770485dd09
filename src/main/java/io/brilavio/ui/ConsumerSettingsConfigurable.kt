/*
 * Settings page with one checkbox bound to autoInstallOnBranchSwitch in the service snapshot:
 * reset loads the value, isModified compares it and apply writes it back through updateFrom. The
 * service is fetched from the supplier on every call, so no settings are held between calls.
 */
package io.brilavio.ui

import com.intellij.openapi.options.Configurable
import com.intellij.ui.components.JBCheckBox
import com.intellij.util.ui.JBUI
import io.brilavio.BrilaVioBundle
import io.brilavio.services.BrilaVioSettingsService
import io.brilavio.ui.settings.createComment
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Settings page for consumer-specific options.
 */
class ConsumerSettingsConfigurable(
    private val settings: () -> BrilaVioSettingsService,
) : Configurable {
    constructor() : this({ BrilaVioSettingsService.getInstance() })

    private var branchSwitch: JBCheckBox? = null

    override fun getDisplayName(): String =
        BrilaVioBundle.message("configurable.consumer.display.name")

    override fun createComponent(): JComponent =
        JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = JBUI.Borders.empty(12, 16)
            branchSwitch = JBCheckBox(BrilaVioBundle.message("settings.consumer.branch.install")).also(::add)
            add(createComment(BrilaVioBundle.message("settings.consumer.branch.install.help")))
            add(Box.createVerticalStrut(JBUI.scale(12)))
            add(createComment(BrilaVioBundle.message("settings.consumer.shared")))
            // Runs after branchSwitch is assigned, so the new checkbox starts with the stored
            // value.
            reset()
        }

    /**
     * Returns false while no component exists, such as before createComponent or after
     * disposeUIResources.
     */
    override fun isModified(): Boolean =
        branchSwitch?.let { it.isSelected != settings().snapshot().autoInstallOnBranchSwitch } ?: false

    override fun apply() {
        val value = branchSwitch?.isSelected ?: return
        val service = settings()
        // Copies the current snapshot so only the branch-switch flag changes and every other
        // setting is kept.
        service.updateFrom(service.snapshot().copy(autoInstallOnBranchSwitch = value))
    }

    override fun reset() {
        branchSwitch?.isSelected = settings().snapshot().autoInstallOnBranchSwitch
    }

    override fun disposeUIResources() {
        branchSwitch = null
    }
}
