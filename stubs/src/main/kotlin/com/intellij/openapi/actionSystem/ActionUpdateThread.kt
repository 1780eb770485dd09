// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the thread an action's update asks for. Written from the plug-in's calls.
package com.intellij.openapi.actionSystem

/**
 * The thread an action's update wants. The stand-in's toolbars and menus run every update on the
 * Swing thread, which satisfies both.
 */
enum class ActionUpdateThread {
    BGT,
    EDT,
}
