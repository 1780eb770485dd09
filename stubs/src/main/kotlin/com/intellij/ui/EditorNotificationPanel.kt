// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): EditorNotificationPanel, of which the plug-in
// uses the banner statuses. Written from the plug-in's calls.
package com.intellij.ui

class EditorNotificationPanel private constructor() {
    enum class Status { Info, Warning, Error }
}
