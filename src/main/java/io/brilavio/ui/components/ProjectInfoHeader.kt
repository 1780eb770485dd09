/*
 * Builds the header row that shows the current project's name and version. A layered pane lets a
 * larger copy of the version badge slide out over nearby chips when the pointer hovers it. A timer
 * eases revealProgress toward 0 or 1. Each tick moves and widens the overlay badge to make room
 * for a copy button and repaints the row, which dims the covered chips in step with that progress.
 * Clicking the title or either badge calls openCurrentPackageJson, and updateLayout must run
 * whenever the project info changes.
 */
package io.brilavio.ui.components

import com.intellij.icons.AllIcons
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import io.brilavio.BrilaVioBundle
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.ui.journal.showCopySuccess
import io.brilavio.ui.table.VersionBadge
import java.awt.AlphaComposite
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.datatransfer.StringSelection
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.math.roundToInt

internal class ProjectInfoHeader(
    private val settingsAction: JComponent,
    private val projectStatusPanel: JPanel,
    private val currentProject: () -> CurrentProjectInfo?,
    private val openCurrentPackageJson: (openVersion: Boolean) -> Unit,
) {
    /**
     * Keeps the detecting-project text until other code sets a real title; uses the bold label
     * font.
     */
    val title = JBLabel(BrilaVioBundle.message("status.detecting.project")).apply {
        font = UIUtil.getLabelFont().deriveFont(Font.BOLD)
    }

    val version = VersionBadge()

    /**
     * Sits inside the overlay badge and copies the compact badge's text, which
     * positionExpandedVersion also writes into the overlay, so both show the same version.
     */
    private val copyVersionButton = SmallActionButton(AllIcons.Actions.Copy).apply {
        isFocusable = false
        preferredSize = Dimension(JBUI.scale(20), JBUI.scale(20))
        toolTipText = BrilaVioBundle.message("current.project.copy.version")
        accessibleContext.accessibleName = toolTipText
        addActionListener {
            CopyPasteManager.getInstance().setContents(StringSelection(version.text))
            showCopySuccess(this, BrilaVioBundle.message("current.project.copy.version"))
        }
    }

    /**
     * The null layout keeps the copy button at the bounds that positionExpandedVersion sets; the
     * badge stays hidden until a reveal begins.
     */
    private val expandedVersion = VersionBadge().apply {
        layout = null
        isVisible = false
        add(copyVersionButton)
    }

    private val projectIdentityPanel = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        add(JBLabel(AllIcons.Nodes.Package))
        add(Box.createHorizontalStrut(JBUI.scale(8)))
        add(title)
        add(Box.createHorizontalStrut(JBUI.scale(6)))
        add(version)
    }

    private val content: JComponent = createProjectInfoRow()
    /**
     * revealProgress runs from 0 (collapsed) to 1 (fully expanded); each animation moves it from
     * revealFrom toward revealTarget, timed from revealStartedAt.
     */
    private var revealProgress = 0f
    private var revealFrom = 0f
    private var revealTarget = 0f
    private var revealStartedAt = 0L
    /**
     * Ticks about every 16 ms and divides elapsed time by 180 ms, clamped to 0..1. Example: 90 ms
     * into an expansion from 0 gives progress 0.5, remaining 0.5 and eased 1 - 0.125 = 0.875, so
     * revealProgress is 0.875.
     */
    private val revealTimer = Timer(16) { event ->
        val progress = ((System.nanoTime() - revealStartedAt) / ANIMATION_DURATION_NANOS.toFloat()).coerceIn(
            0f,
            1f,
        )
        // Cubic ease-out
        val remaining = 1f - progress
        val eased = 1f - remaining * remaining * remaining
        revealProgress = revealFrom + (revealTarget - revealFrom) * eased
        positionExpandedVersion()
        if (progress >= 1f) {
            (event.source as Timer).stop()
            // Hides the overlay only after a collapse ends, so a finished expansion stays on
            // screen.
            if (revealTarget == 0f) {
                expandedVersion.isVisible = false
            }
            component.repaint()
        }
    }

    /**
     * The overlay sits on the popup layer, so it draws above the content row instead of being laid
     * out inside it.
     */
    val component: JComponent = object : JLayeredPane() {
        init {
            add(content)
            setLayer(content, DEFAULT_LAYER)
            add(expandedVersion)
            setLayer(expandedVersion, POPUP_LAYER)
        }

        // Sizes come from content alone, so the overlay never changes the header's size.
        override fun getPreferredSize(): Dimension = content.preferredSize

        override fun getMinimumSize(): Dimension = content.minimumSize

        override fun doLayout() {
            content.setBounds(0, 0, width, height)
            if (expandedVersion.isVisible) {
                // Deferred so the content's children finish their layout first; otherwise the
                // overlay would use stale version coordinates.
                SwingUtilities.invokeLater { positionExpandedVersion() }
            }
        }

        // Stops the timer and hides the overlay when the header leaves the hierarchy, so no ticks
        // run afterwards.
        override fun removeNotify() {
            resetVersionReveal()
            super.removeNotify()
        }
    }

    init {
        val hoverListener = object : MouseAdapter() {
            override fun mouseEntered(event: MouseEvent) {
                if (version.isVisible && currentProject()?.version?.isNotBlank() == true) {
                    animateVersion(expand = true)
                }
            }

            override fun mouseExited(event: MouseEvent) {
                // Moving from the compact badge into the overlay above it does not collapse the
                // reveal; only leaving the overlay's bounds does.
                val point = SwingUtilities.convertPoint(event.component, event.point, component)
                if (!expandedVersion.bounds.contains(point)) {
                    animateVersion(expand = false)
                }
            }
        }
        // One listener serves all three components, so moving between them keeps the reveal open.
        listOf(version, expandedVersion, copyVersionButton).forEach { it.addMouseListener(hoverListener) }
    }

    private fun createProjectInfoRow(): JComponent {
        val projectInfoRow = object : JPanel(BorderLayout(JBUI.scale(8), 0)) {
            override fun paintChildren(graphics: Graphics) {
                super.paintChildren(graphics)
                // Nothing to dim while collapsed or when no version is shown.
                if (revealProgress <= 0f || !version.isVisible) return
                val versionBounds = SwingUtilities.convertRectangle(version.parent, version.bounds, this)
                val overlay = graphics.create() as Graphics2D
                try {
                    overlay.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    // The dimming deepens with the reveal and reaches 30% alpha at full expansion.
                    overlay.composite = AlphaComposite.SrcOver.derive(0.3f * revealProgress)
                    overlay.color = Color.BLACK
                    // Dim the chips on the version's row that the expanded badge may cover
                    projectStatusPanel.components.asSequence()
                        .filterIsInstance<MetadataChip>()
                        .filter { it.isVisible }
                        .forEach { chip ->
                            val chipBounds = SwingUtilities.convertRectangle(chip.parent, chip.bounds, this)
                            // A chip counts when it starts at or past the version's right edge and
                            // overlaps it vertically; chips on other wrapped rows stay undimmed.
                            val canOverlap = chipBounds.x >= versionBounds.x + versionBounds.width &&
                                chipBounds.y < versionBounds.y + versionBounds.height &&
                                chipBounds.y + chipBounds.height > versionBounds.y
                            if (canOverlap) {
                                overlay.fillRoundRect(
                                    chipBounds.x,
                                    chipBounds.y,
                                    (chipBounds.width - 1).coerceAtLeast(0),
                                    (chipBounds.height - 1).coerceAtLeast(0),
                                    JBUI.scale(8),
                                    JBUI.scale(8),
                                )
                            }
                        }
                } finally {
                    overlay.dispose()
                }
            }
        }.apply {
            isOpaque = false
            // Index 0 puts the identity panel ahead of the status panel's existing children.
            projectStatusPanel.add(projectIdentityPanel, 0)
            add(projectStatusPanel, BorderLayout.CENTER)
            add(JPanel(BorderLayout()).apply {
                isOpaque = false
                add(settingsAction, BorderLayout.NORTH)
            }, BorderLayout.EAST)
            // A resize can rewrap the status panel, so visibility and the overlay's position are
            // recomputed.
            addComponentListener(object : ComponentAdapter() {
                override fun componentResized(event: ComponentEvent) = updateLayout()
            })
        }

        title.apply {
            toolTipText = BrilaVioBundle.message("current.project.open.package.json")
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(event: MouseEvent) {
                    // Reacts to single left clicks only.
                    if (event.button == MouseEvent.BUTTON1 && event.clickCount == 1) {
                        openCurrentPackageJson(false)
                    }
                }
            })
        }

        val openVersionJson = object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                if (event.button == MouseEvent.BUTTON1 && event.clickCount == 1) {
                    openCurrentPackageJson(true)
                }
            }
        }
        // Both badges open package.json at the version, so a click on the overlay acts like a
        // click on the badge it covers.
        listOf(version, expandedVersion).forEach { badge ->
            badge.toolTipText = BrilaVioBundle.message("current.project.open.package.json.version")
            badge.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            badge.addMouseListener(openVersionJson)
        }

        return projectInfoRow
    }

    private fun animateVersion(expand: Boolean) {
        val target = if (expand) 1f else 0f
        // Ignores a repeat request whose target is already animating or already reached. A
        // reversed hover restarts from the current progress, so the badge does not jump.
        if (target == revealTarget && (revealTimer.isRunning || revealProgress == target)) return
        revealFrom = revealProgress
        revealTarget = target
        revealStartedAt = System.nanoTime()
        expandedVersion.isVisible = true
        positionExpandedVersion()
        revealTimer.start()
    }

    private fun resetVersionReveal() {
        revealTimer.stop()
        revealProgress = 0f
        revealFrom = 0f
        revealTarget = 0f
        expandedVersion.isVisible = false
    }

    private fun positionExpandedVersion() {
        if (!expandedVersion.isVisible || !version.isVisible || !component.isDisplayable) return
        val location = SwingUtilities.convertPoint(version, 0, 0, component)
        // Width grows with progress. Example: a 20 px button plus a 4 px gap at scale 1 and
        // progress 0.5 gives (20 + 4) * 0.5 = 12 extra pixels.
        val extraWidth = ((copyVersionButton.preferredSize.width + JBUI.scale(4)) * revealProgress).roundToInt()
        expandedVersion.text = version.text
        version.insets.let { insets ->
            if (expandedVersion.insets != Insets(insets.top, insets.left, insets.bottom, insets.right + extraWidth)) {
                expandedVersion.border = BorderFactory.createEmptyBorder(
                    insets.top,
                    insets.left,
                    insets.bottom,
                    insets.right + extraWidth,
                )
            }
        }
        // Clamps the width to the space left before the header's right edge.
        val maxWidth = (component.width - location.x).coerceAtLeast(0)
        val badgeWidth = minOf(version.width + extraWidth, maxWidth)
        expandedVersion.setBounds(location.x, location.y, badgeWidth, version.height)

        val buttonSize = copyVersionButton.preferredSize
        // Places the button 2 px past the compact badge's width, centred vertically; it only shows
        // once the overlay widens far enough to hold it.
        copyVersionButton.setBounds(
            version.width + JBUI.scale(2),
            (version.height - buttonSize.height) / 2,
            buttonSize.width,
            buttonSize.height,
        )
        // Enabled only while expanding and at least 90% revealed, so a half-open or collapsing
        // button cannot be pressed.
        copyVersionButton.isEnabled = revealTarget == 1f && revealProgress >= 0.9f
        component.repaint()
    }

    fun updateLayout() {
        // A missing or blank version hides the badge and cancels any reveal.
        version.isVisible = !currentProject()?.version.isNullOrBlank()
        if (!version.isVisible) {
            resetVersionReveal()
        }
        projectIdentityPanel.revalidate()
        projectStatusPanel.revalidate()
        component.revalidate()
        positionExpandedVersion()
        component.repaint()
    }

    private companion object {
        /**
         * 180 ms.
         */
        const val ANIMATION_DURATION_NANOS = 180_000_000L
    }
}
