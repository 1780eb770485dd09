// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the event an action's update and actionPerformed receive. Written from the plug-in's calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JPopupMenu

/**
 * Carries the presentation being updated and the data the action may read. Toolbars and menus
 * build it from the component they act for; a host or test builds one with [createEvent] and runs
 * an action with [perform].
 */
class AnActionEvent(
    val presentation: Presentation,
    private val data: (DataKey<*>) -> Any?,
) {
    val project: Project? get() = getData(CommonDataKeys.PROJECT)

    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = data(key) as T?

    companion object {
        /**
         * An event for [action] with a fresh copy of its template presentation, the [project]
         * (CommonDataKeys.PROJECT) and any other [data], e.g.
         * `mapOf(CommonDataKeys.VIRTUAL_FILE_ARRAY to arrayOf(dir))`.
         */
        @JvmStatic
        fun createEvent(
            action: AnAction,
            project: Project? = null,
            data: Map<DataKey<*>, Any?> = emptyMap(),
        ): AnActionEvent {
            val values = HashMap<DataKey<*>, Any?>(data)
            if (project != null) values[CommonDataKeys.PROJECT] = project
            return AnActionEvent(action.templatePresentation.clone(), values::get)
        }

        /** An event whose data comes from [component] and the components and windows around it. */
        @JvmStatic
        fun createFromComponent(
            action: AnAction,
            component: Component?,
            presentation: Presentation = action.templatePresentation.clone(),
        ): AnActionEvent = AnActionEvent(presentation) { key -> findData(component, key) }

        /**
         * Runs [action] as a click does: update first, then actionPerformed when the event's
         * presentation is enabled and visible. Returns whether it was performed.
         */
        @JvmStatic
        fun perform(action: AnAction, event: AnActionEvent): Boolean {
            action.update(event)
            if (!event.presentation.isEnabledAndVisible) return false
            action.actionPerformed(event)
            return true
        }

        private fun findData(component: Component?, key: DataKey<*>): Any? {
            var current = component
            while (current != null) {
                (current as? JComponent)?.getClientProperty(key)?.let { return it }
                current = when (current) {
                    is JPopupMenu -> current.invoker
                    is Window -> current.owner
                    else -> current.parent
                }
            }
            return null
        }
    }
}
