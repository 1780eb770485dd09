/*
 * Checks the dependencies settings page's only checkbox: it starts from the stored
 * autoInstallOnBranchSwitch value, unticking it marks the page modified, and apply stores false
 * and clears the modified state.
 */
package io.brilavio.ui

import io.brilavio.services.BrilaVioSettingsService
import io.brilavio.services.BrilaVioSettingsState
import javax.swing.JCheckBox
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConsumerSettingsConfigurableTest {
    private val settings = BrilaVioSettingsService.getInstance()

    @AfterEach
    fun restoreSettings() = settings.updateFrom(BrilaVioSettingsState())

    @Test
    fun `dependencies page shows and applies the branch-switch install option`() {
        settings.updateFrom(BrilaVioSettingsState(autoInstallOnBranchSwitch = true))
        onEdt {
            val page = ConsumerSettingsConfigurable()
            // single() fails the test if the page ever shows more than one checkbox.
            val branchSwitch = page.createComponent().descendants().filterIsInstance<JCheckBox>().single()
            assertTrue(branchSwitch.isSelected)
            assertFalse(page.isModified())
            branchSwitch.isSelected = false
            assertTrue(page.isModified())
            page.apply()
            assertFalse(page.isModified())
        }
        // Read back from the service after the EDT block returns, to confirm apply wrote through.
        assertFalse(settings.snapshot().autoInstallOnBranchSwitch)
    }
}
