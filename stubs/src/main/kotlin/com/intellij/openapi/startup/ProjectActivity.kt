// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): work the host runs once a project is open.
// Written from the plug-in's calls.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}
