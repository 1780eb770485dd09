package io.brilavio.configuration

import io.brilavio.configuration.SettingsValidation.ActionError
import io.brilavio.configuration.SettingsValidation.NumberResult
import io.brilavio.model.ConfiguredActionArgumentState
import io.brilavio.model.ConfiguredActionState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SettingsValidationTest {
    @Test
    fun `numbers are trimmed and both bounds are inclusive`() {
        // Not-a-number and out-of-range input are rejected through the settings page (BrilaVioSettingsConfigurableTest).
        assertEquals(NumberResult.Valid(10), SettingsValidation.validateNumber(" 10 ", 1, 10))
        assertEquals(NumberResult.Valid(1), SettingsValidation.validateNumber("1", 1, 10))
    }

    @Test
    fun `the first faulty action row is reported`() {
        fun args(vararg names: String) = names.map { ConfiguredActionArgumentState(it, it, true) }
        val good = ConfiguredActionState("Run", "echo \${ticket}", arguments = args("ticket", "_b2"))
        val builtIn = ConfiguredActionState("Install", builtInId = ActionPresetCatalog.INSTALL_DEPENDENCIES_ID)

        assertEquals(null, SettingsValidation.validateActions(listOf(good, builtIn)))
        assertEquals(ActionError.CommandRequired(1), SettingsValidation.validateActions(listOf(good, good.copy(command = " "))))
        // An unknown built-in id is an ordinary row and needs a command.
        assertEquals(ActionError.CommandRequired(0), SettingsValidation.validateActions(listOf(builtIn.copy(builtInId = "other"))))
        assertEquals(ActionError.InvalidArguments(0), SettingsValidation.validateActions(listOf(good.copy(arguments = args("1a")))))
        assertEquals(ActionError.InvalidArguments(0), SettingsValidation.validateActions(listOf(good.copy(arguments = args("x", "x")))))
        // A missing command wins over bad arguments in the same row, and an earlier row over a later one.
        assertEquals(
            ActionError.CommandRequired(0),
            SettingsValidation.validateActions(listOf(good.copy(command = "", arguments = args("a-b")), good.copy(command = ""))),
        )
    }
}
