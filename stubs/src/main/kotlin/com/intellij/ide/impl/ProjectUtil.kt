// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): opening a project folder. Written from the
// plug-in's calls.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path

object ProjectUtil {
    /** Opens folder as a project (or returns it when it is open already); null when it is no folder. */
    @JvmStatic
    fun openOrImport(folder: Path): Project? =
        if (Files.isDirectory(folder)) ProjectManager.getInstance().openProject(folder) else null
}
