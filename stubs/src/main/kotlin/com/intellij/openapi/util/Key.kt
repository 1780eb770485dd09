// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): a typed key (e.g. process output types), equal
// only to itself. Written from the plug-in's calls.
package com.intellij.openapi.util

class Key<T>
