// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the key naming a version-control system. Written from the plug-in's calls.
package com.intellij.openapi.vcs

data class VcsKey(val name: String)
