/*
 * Shows the state of a recursive publication session as a bordered card. The card holds a title
 * with the session tag, a bar of published over active packages and a message line. Below them are
 * a scrollable list with one line per package and Stop and Continue buttons. The panel stays
 * hidden until showSession is first called. Each call recomputes everything from the session and
 * rebuilds the list, so it is simply called again after any change. The two button clicks go to
 * the callbacks passed to the constructor.
 */
package io.brilavio.ui.journal

import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import io.brilavio.services.actions.RecursivePublicationSession
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.util.Locale
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JProgressBar

internal class RecursivePublicationJournalPanel(
    onStop: () -> Unit,
    onContinue: () -> Unit
) : JPanel(BorderLayout(0, JBUI.scale(8))) {
    private val title = JBLabel("Recursive publication")
    private val progress = JProgressBar()
    private val details = JBLabel()
    private val packages = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
    }
    private val stopButton = JButton("Stop").apply {
        addActionListener { onStop() }
    }
    private val continueButton = JButton("Edit plan / Continue").apply {
        addActionListener { onContinue() }
    }

    init {
        // Hidden until showSession is first called.
        isVisible = false
        isOpaque = true
        background = JBColor.namedColor("EditorPane.background", JBColor(0xf4f7fc, 0x292d35))
        border = JBUI.Borders.compound(
            JBUI.Borders.customLine(
                JBColor.namedColor("Separator.separatorColor", JBColor(0xc9d6e8, 0x4c5668)),
                1
            ),
            JBUI.Borders.empty(10)
        )
        add(JPanel(BorderLayout(0, JBUI.scale(5))).apply {
            isOpaque = false
            add(title, BorderLayout.NORTH)
            add(progress, BorderLayout.CENTER)
            add(details, BorderLayout.SOUTH)
        }, BorderLayout.NORTH)
        add(JBScrollPane(packages).apply {
            preferredSize = Dimension(JBUI.scale(500), JBUI.scale(115))
            border = JBUI.Borders.empty()
        }, BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.RIGHT, JBUI.scale(6), 0)).apply {
            isOpaque = false
            add(continueButton)
            add(stopButton)
        }, BorderLayout.SOUTH)
    }

    fun showSession(
        session: RecursivePublicationSession,
        running: Boolean,
        message: String
    ) {
        // If reading the active packages throws, the panel shows an empty session instead of
        // failing.
        val active = runCatching { session.activePackages() }.getOrElse { emptyList() }
        val published = active.count { session.phases[it.path] == RecursivePublicationSession.Phase.PUBLISHED }
        isVisible = true
        // JProgressBar needs a positive maximum. With no active packages the bar spans 0..1 and
        // shows "0 / 0 packages".
        progress.maximum = active.size.coerceAtLeast(1)
        progress.value = published
        progress.isStringPainted = true
        progress.string = "$published / ${active.size} packages"
        title.text = "Recursive publication · ${session.tag}"
        details.text = message
        stopButton.isEnabled = running
        // Continue is offered only when nothing is running and some active package is not yet
        // published. For example, 3 of 5 published and stopped enables it.
        continueButton.isEnabled = !running && published < active.size
        // Old labels are removed before rebuilding, so repeated calls never duplicate rows.
        packages.removeAll()
        active.forEach { pkg ->
            val dependencies = session.dependenciesOf(pkg.path)
                .joinToString { dependency -> session.plan.packages.first { it.path == dependency }.name }
            val text = buildString {
                append("${pkg.name}@${session.futureVersions[pkg.path]}")
                append(" · ${pkg.branch}")
                if (pkg.dirty) append(" · dirty at plan creation")
                if (dependencies.isNotEmpty()) append(" · updates $dependencies")
                // The phase name is lowercased with underscores turned into spaces, so PUBLISHED
                // shows as "published". A package without a phase gets empty text.
                append(" · ${session.phases[pkg.path]?.name?.lowercase(Locale.ROOT)?.replace('_', ' ') ?: ""}")
            }
            packages.add(JBLabel(text))
        }
        // The children changed after the panel was laid out, so layout and painting must be redone
        // for the new rows to appear.
        revalidate()
        repaint()
    }
}
