/*
 * Builds a single-row IntelliJ action toolbar. Its buttons call the supplied callbacks, and their
 * visibility, enabled state, icons and labels are recomputed from a State snapshot that the state
 * lambda returns on every presentation update. Each action calls state() again inside update on
 * the EDT, so the caller only has to change what the lambda returns and then call update() to ask
 * for a refresh. Consumer mode shows rescan, registry reload and auto-install; the other mode
 * shows publish and recursive publish. Install, the view switch and the legend appear in both
 * modes.
 */
package io.brilavio.ui.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.SplitButtonAction
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.ui.AnimatedIcon
import io.brilavio.BrilaVioBundle
import io.brilavio.ui.components.BrilaVioIcons
import io.brilavio.ui.state.AutoInstallController
import javax.swing.Icon
import javax.swing.JComponent

/**
 * Owns the tool-window toolbar buttons, their enabled state, and the trailing source-legend tooltip action.
 */
internal class DependencyToolWindowActions(
    target: JComponent,
    private val state: () -> State,
    refresh: () -> Unit,
    updateRegistry: () -> Unit,
    autoInstall: (Boolean) -> Unit,
    install: () -> Unit,
    cleanInstall: () -> Unit,
    publish: () -> Unit,
    toggleView: () -> Unit,
    help: () -> Unit,
    publishRecursively: () -> Unit = {},
) {
    // One animated icon is shared by the install, auto-install and publish presentations, so every
    // running operation shows the same spinner.
    private val runningIcon = AnimatedIcon.Default()

    val group = DefaultActionGroup().apply {
        // The key passed to action() only sets the initial text; update overwrites it every time,
        // so outside consumer mode the button reads as "toolbar.refresh".
        add(action("toolbar.consumer.rescan", AllIcons.Actions.Refresh, refresh) { event, current ->
            event.presentation.setText(
                BrilaVioBundle.message(
                    if (current.consumer) "toolbar.consumer.rescan" else "toolbar.refresh",
                ),
            )
        })
        add(action(
            "consumer.registry.restart",
            BrilaVioIcons.updateRegistry,
            updateRegistry,
        ) { event, current ->
            event.presentation.setVisible(current.consumer)
            // Visibility and enablement are separate, so in consumer mode the button stays visible
            // but greyed out while registryReloadAvailable is false.
            event.presentation.setEnabled(current.registryReloadAvailable)
        })
        addSeparator()
        // This action is not added to the group directly; it is reached only through the split
        // button below.
        val installAction = action("toolbar.install", AllIcons.Actions.Download, install) { event, current ->
            event.presentation.setEnabled(current.canInstall)
            // Only the icon and text follow installing, while enablement comes only from
            // canInstall, independent of the running flag.
            event.presentation.setIcon(when {
                current.installing -> runningIcon
                else -> AllIcons.Actions.Download
            })
            event.presentation.setText(
                BrilaVioBundle.message(
                    when {
                        current.installing -> "toolbar.install.running"
                        else -> "toolbar.install"
                    },
                ),
            )
        }
        // It shares canInstall with the plain install action, so both entries of the split button
        // are enabled or disabled together.
        val cleanInstallAction =
            action("toolbar.install.clean", AllIcons.Actions.Download, cleanInstall) { event, current ->
                event.presentation.setEnabled(current.canInstall)
                event.presentation.setDescription(BrilaVioBundle.message("toolbar.install.clean.description"))
            }
        // The split button's face follows the selected child's presentation, so the running icon
        // and text set by installAction appear on the toolbar itself.
        add(object : SplitButtonAction(DefaultActionGroup(installAction, cleanInstallAction)), DumbAware {
            override fun useDynamicSplitButton(): Boolean = false
            override fun isGroupPresentationDependsOnSelectedAction(): Boolean = true
            override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
        })
        add(object : ToggleAction(
            BrilaVioBundle.message("auto.install.toggle"),
            null,
            BrilaVioIcons.autoInstall,
        ), DumbAware {
            override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

            // Selection is read from the snapshot rather than kept here, so a click shows its new
            // state only after the caller's state reflects it and the toolbar updates.
            override fun isSelected(event: AnActionEvent): Boolean = state().autoInstallEnabled

            // This only forwards the requested value; whether auto-install actually changes is up
            // to the callback.
            override fun setSelected(event: AnActionEvent, selected: Boolean) {
                autoInstall(selected)
            }

            override fun update(event: AnActionEvent) {
                // ToggleAction's own update runs first so its selected-state handling is kept
                // before the presentation is customised below.
                super.update(event)
                val current = state()
                event.presentation.setVisible(current.consumer)
                // Being enabled also counts, so a user can always switch auto-install off. For
                // example, enabled=true with available=false still leaves the toggle clickable.
                event.presentation.setEnabled(current.autoInstallEnabled || current.autoInstallAvailable)
                // Only the RUNNING phase animates; WAITING keeps the static icon and differs only
                // in its description.
                event.presentation.setIcon(when (current.autoInstallPhase) {
                    AutoInstallController.Phase.RUNNING -> runningIcon
                    else -> BrilaVioIcons.autoInstall
                })
                event.presentation.setDescription(
                    BrilaVioBundle.message(
                        when (current.autoInstallPhase) {
                            AutoInstallController.Phase.RUNNING -> "auto.install.running"
                            AutoInstallController.Phase.WAITING -> "auto.install.waiting"
                            else -> if (current.autoInstallEnabled) "auto.install.enabled" else "auto.install.disabled"
                        },
                    ),
                )
            }
        })
        // Publishing is offered only outside consumer mode, mirroring the consumer-only controls
        // above.
        add(action("toolbar.publish", BrilaVioIcons.publish, publish) { event, current ->
            event.presentation.setVisible(!current.consumer)
            event.presentation.setEnabled(current.canPublish)
            event.presentation.setIcon(when {
                current.publishing -> runningIcon
                else -> BrilaVioIcons.publish
            })
            event.presentation.setText(
                BrilaVioBundle.message(
                    when {
                        current.publishing -> "toolbar.publish.running"
                        else -> "toolbar.publish"
                    },
                ),
            )
        })
        // publishRecursively defaults to an empty lambda, so when it is omitted this button does
        // nothing even when enabled.
        add(action(
            "publish.recursive.action",
            BrilaVioIcons.recursivePublish,
            publishRecursively,
        ) { event, current ->
            event.presentation.setVisible(!current.consumer)
            event.presentation.setEnabled(current.canPublishRecursively)
            event.presentation.setDescription(BrilaVioBundle.message("publish.recursive.choose.description"))
        })
        addSeparator()
        add(object : DumbAwareAction() {
            override fun getActionUpdateThread() = ActionUpdateThread.EDT

            override fun actionPerformed(event: AnActionEvent) = toggleView()

            override fun update(event: AnActionEvent) {
                val current = state().treeView
                // The icon and label describe the view being switched to. In tree view the list
                // icon shows, and "consumer.view.list" is inserted into the switch message.
                event.presentation.setIcon(if (current) AllIcons.Actions.ListFiles else AllIcons.Actions.ShowAsTree)
                event.presentation.setText(
                    BrilaVioBundle.message("consumer.view.switch", BrilaVioBundle.message(if (current) "consumer.view.list" else "consumer.view.tree")),
                )
            }
        })
        addSeparator()
        // The help button's text is chosen per mode, while its callback is the same in both.
        add(action(
            "dependency.source.legend.tooltip",
            AllIcons.General.ContextHelp,
            help,
        ) { event, current ->
            event.presentation.setText(
                BrilaVioBundle.message(
                    if (current.consumer) "consumer.section.legend.tooltip" else "dependency.source.legend.tooltip",
                ),
            )
        })
    }
    // The true argument makes the toolbar horizontal.
    private val toolbar = ActionManager.getInstance().createActionToolbar(
        "BrilaVio.Toolbar",
        group,
        true,
    ).apply {
        // Actions take their data context from target, which lets the toolbar update without
        // warnings about a missing target.
        setTargetComponent(target)
        // NOWRAP keeps all buttons on one row instead of wrapping them onto new lines.
        layoutStrategy = ToolbarLayoutStrategy.NOWRAP_STRATEGY
    }
    // Clearing opacity lets the surrounding panel's background show through the toolbar.
    val component: JComponent = toolbar.component.apply { isOpaque = false }

    fun update() {
        // Presentations are recomputed asynchronously, so they may still show the old state when
        // this returns.
        toolbar.updateActionsAsync()
    }

    // This is the shared factory for plain buttons. The bundle text and icon are fixed when the
    // action is built, and onUpdate overrides them per snapshot.
    private fun action(
        key: String,
        icon: Icon,
        perform: () -> Unit,
        onUpdate: (AnActionEvent, State) -> Unit = { _, _ -> },
    ) = object : DumbAwareAction(BrilaVioBundle.message(key), null, icon) {
            // The EDT is required here because update calls the state lambda, which this class
            // expects to be read on the UI thread.
            override fun getActionUpdateThread() = ActionUpdateThread.EDT
            override fun actionPerformed(event: AnActionEvent) = perform()
            // Each update fetches a fresh snapshot, and the default onUpdate leaves the initial
            // presentation untouched.
            override fun update(event: AnActionEvent) = onUpdate(event, state())
        }

    /** Immutable UI snapshot consumed while ActionToolbar updates its presentations on the EDT. */
    data class State(
        val consumer: Boolean,
        val registryReloadAvailable: Boolean,
        val autoInstallAvailable: Boolean,
        val autoInstallEnabled: Boolean,
        val autoInstallPhase: AutoInstallController.Phase,
        val treeView: Boolean,
        val publishing: Boolean,
        val canPublish: Boolean,
        val installing: Boolean = false,
        val canInstall: Boolean = false,
        val canPublishRecursively: Boolean = false,
    )
}
