// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): a named, typed key (e.g. process output types).
// Written from the plug-in's calls.
package com.intellij.openapi.util

class Key<T>(private val name: String) {
    override fun toString(): String = name

    companion object {
        @JvmStatic
        fun <T> create(name: String): Key<T> = Key(name)
    }
}
