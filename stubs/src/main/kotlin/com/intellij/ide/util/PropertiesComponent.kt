// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): simple named values stored per project, kept in
// memory. Written from the plug-in's calls.
package com.intellij.ide.util

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent {
    private val values = ConcurrentHashMap<String, String>()

    fun getValue(name: String): String? = values[name]

    fun getBoolean(name: String, defaultValue: Boolean): Boolean = values[name]?.toBoolean() ?: defaultValue

    /** Stores value under name; the default value is stored as no value. */
    fun setValue(name: String, value: Boolean, defaultValue: Boolean) {
        if (value == defaultValue) values.remove(name) else values[name] = value.toString()
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PropertiesComponent = project.getService(PropertiesComponent::class.java)
    }
}
