// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): parsed files, here just the file they stand for.
// Written from the plug-in's calls.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files

class PsiManager private constructor() {
    /** A PsiFile for an existing regular file, else null. */
    fun findFile(file: VirtualFile): PsiFile? = if (Files.isRegularFile(file.toNioPath())) PsiFile() else null

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiManager = PsiManager()
    }
}

class PsiFile internal constructor()
