/*
 * Checks settings input: number fields against an inclusive range, and action rows for a missing
 * command or for bad argument names.
 */
package io.brilavio.configuration

import io.brilavio.model.ConfiguredActionState

object SettingsValidation {
    sealed interface NumberResult {
        data class Valid(val value: Int) : NumberResult
        data object NotANumber : NumberResult
        data class OutOfRange(val minimum: Int, val maximum: Int) : NumberResult
    }

    fun validateNumber(text: String, minimum: Int, maximum: Int): NumberResult {
        // Surrounding whitespace is ignored, and any text that is not an integer, including values
        // that overflow Int, yields NotANumber.
        val value = text.trim().toIntOrNull() ?: return NumberResult.NotANumber
        return if (value in minimum..maximum) NumberResult.Valid(value) else NumberResult.OutOfRange(minimum, maximum)
    }

    sealed interface ActionError {
        val row: Int

        data class InvalidArguments(override val row: Int) : ActionError

        data class CommandRequired(override val row: Int) : ActionError
    }

    /**
     * Only the first faulty row is reported, by its zero-based index, and within that row a
     * missing command takes precedence over argument errors.
     */
    fun validateActions(actions: List<ConfiguredActionState>): ActionError? = actions.withIndex().firstNotNullOfOrNull { (index, action) ->
        val missingCommand = if (!ActionPresetCatalog.isBuiltIn(action) && action.command.isBlank()) ActionError.CommandRequired(index) else null
        val names = action.arguments.map { it.name }
        // Names must be identifiers and must be unique within a row, so both "x, x" and "1a" fail.
        missingCommand ?: if (names.any { !it.matches(argumentNamePattern) } || names.size != names.distinct().size) ActionError.InvalidArguments(index) else null
    }
    // Argument names must be plain identifiers.
    private val argumentNamePattern = Regex("[A-Za-z_][A-Za-z0-9_]*")
}
