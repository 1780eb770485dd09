// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): data keys an action reads from its event. Written from the plug-in's calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Names one piece of context an action can read through AnActionEvent.getData. A component offers
 * a value by holding the key as a Swing client property
 * (`rootPane.putClientProperty(CommonDataKeys.PROJECT, project)`); events look it up from their
 * component outwards, through parents, popup invokers and window owners.
 */
class DataKey<T> internal constructor()

object CommonDataKeys {
    @JvmField
    val PROJECT: DataKey<Project> = DataKey()

    @JvmField
    val VIRTUAL_FILE_ARRAY: DataKey<Array<VirtualFile>> = DataKey()
}
