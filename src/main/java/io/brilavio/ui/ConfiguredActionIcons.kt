/*
 * Maps the string ids in ids to IntelliJ AllIcons symbols and derives display labels from the same
 * ids.
 */
package io.brilavio.ui

import com.intellij.icons.AllIcons
import java.util.Locale
import javax.swing.Icon

/**
 * The registered [AllIcons] symbols selectable for operator actions.
 */
object ConfiguredActionIcons {
    val ids: List<String> = listOf("run", "target", "branch", "install", "terminal", "build", "refresh")

    /**
     * Any unlisted or blank id falls back to the Execute icon, the same one used for "run".
     */
    fun icon(id: String): Icon =
        when (id) {
            "run" -> AllIcons.Actions.Execute
            "target" -> AllIcons.Actions.Edit
            "branch" -> AllIcons.Vcs.Branch
            "install" -> AllIcons.Actions.Download
            "terminal" -> AllIcons.Nodes.Console
            "build" -> AllIcons.Actions.Compile
            "refresh" -> AllIcons.Actions.Refresh
            else -> AllIcons.Actions.Execute
        }

    /**
     * Uppercases the first character with the root locale, e.g. "terminal" becomes "Terminal"
     * whatever the default locale is.
     */
    fun label(id: String): String = id.replaceFirstChar { character -> character.uppercase(Locale.ROOT) }
}
