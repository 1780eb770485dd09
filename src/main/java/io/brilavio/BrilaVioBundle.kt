/*
 * Names the resource bundle path that holds this package's message strings.
 */
package io.brilavio

import java.text.MessageFormat
import java.util.ResourceBundle

private const val BUNDLE = "messages.BrilaVioBundle"

object BrilaVioBundle {
    private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

    fun message(key: String, vararg params: Any): String {
        val pattern = bundle.getString(key)
        return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
    }
}
