// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): document edits run as one command. Written from the plug-in's calls.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

object WriteCommandAction {
    /** The stand-in has no undo stack, so the command is the block run in place. */
    @JvmStatic
    fun runWriteCommandAction(project: Project?, runnable: Runnable) = runnable.run()
}
