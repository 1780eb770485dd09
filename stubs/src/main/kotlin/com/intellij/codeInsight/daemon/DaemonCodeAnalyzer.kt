// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the background highlighting of open files. Written from the plug-in's calls.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class DaemonCodeAnalyzer private constructor() {
    /** The stand-in editors show no highlighting, so there is no analysis to run again. */
    fun restart(file: PsiFile, reason: String) {}

    companion object {
        @JvmStatic
        fun getInstance(project: Project): DaemonCodeAnalyzer = DaemonCodeAnalyzer()
    }
}
