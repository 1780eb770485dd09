// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the key naming a version-control system (one
// instance per system). Written from the plug-in's calls.
package com.intellij.openapi.vcs

class VcsKey internal constructor()
