/*
 * Raises the error notification for a failed dependency install on the Dependency Radar group. The
 * title tells whether the install ran automatically, the body carries the captured output, and the
 * one action opens the journal, which holds the run's entry.
 */
package io.brilavio.ui

import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import io.brilavio.BrilaVioBundle

object InstallFailureNotifier {
    private const val NOTIFICATION_GROUP_ID = "Dependency Radar"

    fun notify(project: Project, automatic: Boolean, output: String, showJournal: () -> Unit) {
        val title = if (automatic) "notification.install.failed.automatic" else "notification.install.failed"
        NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP_ID)
            .createNotification(output, NotificationType.ERROR)
            .setTitle(BrilaVioBundle.message(title))
            .addAction(NotificationAction.createSimple(BrilaVioBundle.message("notification.install.show.journal")) { showJournal() })
            .notify(project)
    }
}
