/*
 * Shows scan and consumer-registry progress as a row holding a counter label, a progress bar and a
 * pause/resume button. Each call to `update` sets visibility, text, icons and tooltips from the
 * scanning flag and a `ConsumerRegistryRefreshState`. Without `consumerMode` the panel appears
 * only during a scan and shows only the bar. In consumer mode it also tracks completed against
 * total checks and offers pausing. The button forwards clicks to `onToggle`, while `state.paused`
 * picks which icon and tooltip it shows.
 */
package io.brilavio.ui.components

import com.intellij.icons.AllIcons
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import io.brilavio.BrilaVioBundle
import io.brilavio.ui.state.ConsumerRegistryRefreshState
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.SwingConstants

internal class ScanProgressPanel(
  private val consumerMode: Boolean,
  onToggle: () -> Unit,
) : JPanel(GridBagLayout()) {
  private val loader = JProgressBar().apply {
    isIndeterminate = true
    // Fixes the bar's width at 120 scaled pixels but keeps its own preferred height.
    preferredSize = Dimension(JBUI.scale(120), preferredSize.height)
  }
  private val scanProgressCounter = JBLabel().apply {
    font = UIUtil.getLabelFont(UIUtil.FontSize.SMALL)
    foreground = UIUtil.getContextHelpForeground()
  }
  private val consumerRegistryToggle = SmallActionButton(AllIcons.Actions.Suspend)

  init {
    isOpaque = false
    // The panel starts hidden and is first shown by `update`.
    isVisible = false
    add(scanProgressCounter, GridBagConstraints().apply {
      gridx = 0
      insets = JBUI.insetsRight(6)
    })
    add(loader, GridBagConstraints().apply { gridx = 1; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL; insets = JBUI.insetsRight(6) })
    add(consumerRegistryToggle, GridBagConstraints().apply { gridx = 2 })
    consumerRegistryToggle.addActionListener { onToggle() }
  }

  fun update(scanning: Boolean, state: ConsumerRegistryRefreshState) {
    // In consumer mode the panel also stays visible after a scan while checks remain. For example,
    // 3 of 10 completed keeps it shown.
    isVisible = scanning || consumerMode && state.completed < state.total
    loader.isIndeterminate = scanning
    // The maximum is at least 1, so a zero total still gives the bar a positive range.
    loader.maximum = state.total.coerceAtLeast(1)
    // While scanning the bar runs indeterminate, so its value is parked at 0. Afterwards it shows
    // completed checks.
    loader.value = if (scanning) 0 else state.completed
    val checksPending = state.completed < state.total
    loader.isVisible = scanning || (consumerMode && checksPending)
    scanProgressCounter.isVisible = consumerMode && (scanning || checksPending)
    scanProgressCounter.text = when {
      scanning -> BrilaVioBundle.message("status.scanning")
      state.paused -> BrilaVioBundle.message("consumer.registry.progress.stopped")
      else -> BrilaVioBundle.message("consumer.registry.progress", state.completed, state.total)
    }
    // Reserve room for the widest text the counter can show so it keeps a stable width.
    val metrics = scanProgressCounter.getFontMetrics(scanProgressCounter.font)
    // Every digit in each candidate text is replaced by the widest digit in this font. Formatting
    // the progress with `total` for both counts gives the most digits the counter can reach, so
    // the width does not jump as counts change.
    val widestDigit = ('0'..'9').maxBy(metrics::charWidth)
    val counterWidth = listOf(
      BrilaVioBundle.message("status.scanning"),
      BrilaVioBundle.message("consumer.registry.progress", state.total, state.total),
      BrilaVioBundle.message("consumer.registry.progress.stopped"),
    ).maxOf { metrics.stringWidth(it.replace(Regex("\\d"), widestDigit.toString())) }
    scanProgressCounter.preferredSize = Dimension(counterWidth, metrics.height)
    // A minimum equal to the preferred size stops `GridBagLayout` from squeezing the counter when
    // space is short.
    scanProgressCounter.minimumSize = scanProgressCounter.preferredSize
    scanProgressCounter.horizontalAlignment = SwingConstants.RIGHT
    // Outside a scan the tooltips show a hint instead of repeating the counter text.
    val progressDescription = if (scanning) scanProgressCounter.text else BrilaVioBundle.message("consumer.registry.progress.hint")
    loader.toolTipText = progressDescription
    loader.accessibleContext.accessibleName = scanProgressCounter.text
    scanProgressCounter.toolTipText = progressDescription
    // The toggle appears only in consumer mode, between scans, while checks are still pending.
    consumerRegistryToggle.isVisible = consumerMode && !scanning && state.completed < state.total
    consumerRegistryToggle.icon = if (state.paused) AllIcons.Actions.Resume else AllIcons.Actions.Suspend
    consumerRegistryToggle.toolTipText = BrilaVioBundle.message(if (state.paused) "consumer.registry.resume" else "consumer.registry.stop")
    consumerRegistryToggle.accessibleContext.accessibleName = consumerRegistryToggle.toolTipText
    // Sizes and visibility may have changed above, so the layout is redone and repainted.
    revalidate(); repaint()
  }
}
