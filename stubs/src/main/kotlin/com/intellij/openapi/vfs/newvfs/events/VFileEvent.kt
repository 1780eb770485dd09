// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): one file change. Written from the plug-in's calls.
package com.intellij.openapi.vfs.newvfs.events

/** A created, changed or deleted file, by its path with '/' separators. */
class VFileEvent(val path: String)
