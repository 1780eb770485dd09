// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): start and end of a batch of file changes. Written from the plug-in's calls.
package com.intellij.ide.file

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

interface BatchFileChangeListener {
    fun batchChangeStarted(project: Project, activityName: String?)
    fun batchChangeCompleted(project: Project)

    companion object {
        /** Application-level topic, published around operations that change many files at once. */
        val TOPIC: Topic<BatchFileChangeListener> = Topic.create("Batch File Update", BatchFileChangeListener::class.java)
    }
}
