/*
 * Supplies the default list of configured actions and keeps built-in action rows in a fixed shape.
 * A row counts as built-in only when its builtInId is one of the two known ids. For such rows,
 * normalize clears the command and arguments and keeps any non-blank name. Other rows pass
 * through unchanged, but an unrecognized builtInId is blanked, so that row becomes an ordinary
 * command action.
 */
package io.brilavio.configuration

import io.brilavio.model.ConfiguredActionArgumentState
import io.brilavio.model.ConfiguredActionState

object ActionPresetCatalog {

    const val SET_TARGET_VERSION_ID = "setTargetVersion"
    const val INSTALL_DEPENDENCIES_ID = "installDependencies"
    private val BUILT_IN_IDS = setOf(SET_TARGET_VERSION_ID, INSTALL_DEPENDENCIES_ID)

    /** The default actions: the target-version built-in followed by the command presets. */
    fun defaults(): List<ConfiguredActionState> = listOf(setTargetVersion()) + commandPresets()

    /**
     * Rows with an empty or unknown builtInId are not built-ins, so validation requires them to
     * carry a command.
     */
    fun isBuiltIn(action: ConfiguredActionState): Boolean = action.builtInId in BUILT_IN_IDS

    /** Resets built-in rows to their fixed shape and clears any unknown built-in id. */
    fun normalize(action: ConfiguredActionState): ConfiguredActionState = when (action.builtInId) {
        // A blank name falls back to the default label, while a user-chosen name is kept.
        SET_TARGET_VERSION_ID -> action.copy(name = action.name.ifBlank { "Set target version" }, command = "", arguments = emptyList())
        INSTALL_DEPENDENCIES_ID -> action.copy(name = action.name.ifBlank { "Install dependencies" }, command = "", arguments = emptyList())
        "" -> action
        else -> action.copy(builtInId = "")
    }

    /**
     * This matches on the exact name and command text, so once either is edited the row no longer
     * counts as this preset.
     */
    fun isCreateBranchPreset(action: ConfiguredActionState): Boolean =
        action.name == "Create branch" && action.command == "git switch -c \${branchName}"

    private fun setTargetVersion() = ConfiguredActionState("Set target version", builtInId = SET_TARGET_VERSION_ID)

    private fun commandPresets(): List<ConfiguredActionState> =
        listOf(ConfiguredActionState(
            "Create branch",
            "git switch -c \${branchName}",
            arguments = listOf(ConfiguredActionArgumentState("branchName", "Branch name", true)),
        ), ConfiguredActionState("Install dependencies", builtInId = INSTALL_DEPENDENCIES_ID))
}
