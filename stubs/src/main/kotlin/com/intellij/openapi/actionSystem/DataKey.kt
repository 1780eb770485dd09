// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): data keys an action reads from its event. Written from the plug-in's calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Names one piece of context an action can read through AnActionEvent.getData. One key exists per
 * name. A component offers a value by holding the key as a Swing client property
 * (`rootPane.putClientProperty(CommonDataKeys.PROJECT, project)`); events look it up from their
 * component outwards, through parents, popup invokers and window owners.
 */
class DataKey<T> private constructor(val name: String) {
    override fun toString(): String = name

    companion object {
        private val keys = ConcurrentHashMap<String, DataKey<*>>()

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> create(name: String): DataKey<T> = keys.computeIfAbsent(name) { DataKey<T>(it) } as DataKey<T>
    }
}

object CommonDataKeys {
    @JvmField
    val PROJECT: DataKey<Project> = DataKey.create("project")

    @JvmField
    val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")

    @JvmField
    val VIRTUAL_FILE_ARRAY: DataKey<Array<VirtualFile>> = DataKey.create("virtualFileArray")
}
