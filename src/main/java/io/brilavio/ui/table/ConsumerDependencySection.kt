/*
 * Lists the four manifest dependency section keys. Each key has a short marker and a light/dark
 * colour used to draw its icon, plus localized title and description.
 */
package io.brilavio.ui.table

import com.intellij.ui.JBColor
import io.brilavio.BrilaVioBundle
import java.awt.Color
import javax.swing.Icon

internal enum class ConsumerDependencySection(
    val section: String,
    val marker: String,
    val color: Color
) {
    DEPENDENCIES("dependencies", "D", JBColor(0x2E8B57, 0x5CBF88)),
    DEV("devDependencies", "Dev", JBColor(0x3574C7, 0x6CA6E8)),
    PEER("peerDependencies", "P", JBColor(0x7856A8, 0xB28ADB)),
    OPTIONAL("optionalDependencies", "O", JBColor(0xB47700, 0xD9A441));

    /**
     * The title and description are looked up again on every access, using a bundle key built from
     * the section string.
     */
    val title: String get() = BrilaVioBundle.message("consumer.section.$section.title")
    val description: String get() = BrilaVioBundle.message("consumer.section.$section.description")

    fun icon(): Icon = DependencySourceIcon(marker, color)
}
