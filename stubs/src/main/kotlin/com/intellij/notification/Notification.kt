// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): balloon notifications. A notification is printed
// on standard error and published on the Notifications.TOPIC of its project's message bus (the application's when it
// has no project), where a host window can subscribe to show it. Written from the plug-in's calls.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val content: String, val type: NotificationType) {
    private var titleText: String = ""
    private val actionList = mutableListOf<AnAction>()

    val title: String
        get() = titleText

    fun setTitle(title: String?): Notification {
        titleText = title.orEmpty()
        return this
    }

    /** The actions a host window shows as links of this notification. */
    val actions: List<AnAction>
        get() = actionList.toList()

    fun addAction(action: AnAction): Notification {
        actionList += action
        return this
    }

    fun notify(project: Project?) {
        System.err.println("[$groupId] $type: " + listOf(title, content).filter(String::isNotBlank).joinToString(": "))
        val bus = project?.takeUnless { it.isDisposed }?.messageBus ?: ApplicationManager.getApplication().messageBus
        bus.syncPublisher(Notifications.TOPIC).notify(this)
    }
}

/** Listener for notifications as they are shown. */
fun interface Notifications {
    fun notify(notification: Notification)

    companion object {
        @JvmField
        val TOPIC: Topic<Notifications> = Topic.create("Notifications", Notifications::class.java)
    }
}

/** An action shown as a link of a notification. */
abstract class NotificationAction(text: String?) : AnAction(text) {
    companion object {
        /** An action named text that runs action when performed. */
        @JvmStatic
        fun createSimple(text: String, action: Runnable): NotificationAction = object : NotificationAction(text) {
            override fun actionPerformed(e: AnActionEvent) = action.run()
        }
    }
}

class NotificationGroup(private val displayId: String) {
    fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, content, type)
}

class NotificationGroupManager private constructor() {
    private val groups = HashMap<String, NotificationGroup>()

    /** The group registered under id, made on first request. */
    fun getNotificationGroup(id: String): NotificationGroup = synchronized(groups) {
        groups.getOrPut(id) { NotificationGroup(id) }
    }

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance(): NotificationGroupManager = instance
    }
}
