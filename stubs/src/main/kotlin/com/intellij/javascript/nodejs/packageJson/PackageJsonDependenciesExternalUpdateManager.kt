// Stand-in for the IntelliJ Platform's Node.js support (hosting the plug-in): tells listeners when an action updates a
// project's dependencies and when its installed dependencies have changed. Written from the plug-in's calls.
package com.intellij.javascript.nodejs.packageJson

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/** Installed dependencies (node_modules) of the project have changed. */
interface InstalledDependenciesChangeListener {
    fun installedDependenciesChanged()
}

/** An action that updates the dependencies declared in a package.json starts or finishes. */
interface UpdateDependenciesActionListener {
    fun updateActionStarted(packageJson: VirtualFile?)
    fun updateActionFinished(packageJson: VirtualFile?)
}

/** One per project, made by getInstance. */
class PackageJsonDependenciesExternalUpdateManager(project: Project) {
    private val installedListeners = CopyOnWriteArrayList<InstalledDependenciesChangeListener>()
    private val updateListeners = CopyOnWriteArrayList<UpdateDependenciesActionListener>()

    init {
        // The project's package.json changes are tracked from the time dependencies are followed.
        PackageJsonFileManager.getInstance(project)
    }

    fun addInstalledDependenciesChangeListener(listener: InstalledDependenciesChangeListener, parentDisposable: Disposable) {
        installedListeners += listener
        Disposer.register(parentDisposable, Disposable { installedListeners -= listener })
    }

    fun addUpdateActionListener(listener: UpdateDependenciesActionListener) {
        updateListeners += listener
    }

    fun removeUpdateActionListener(listener: UpdateDependenciesActionListener) {
        updateListeners -= listener
    }

    /**
     * Reports that the action [actionName] starts updating the dependencies of [packageJson]. The returned Runnable
     * reports its end (once); the installed dependencies then count as changed.
     */
    fun updateActionStarted(packageJson: VirtualFile?, actionName: String): Runnable {
        updateListeners.forEach { it.updateActionStarted(packageJson) }
        val finished = AtomicBoolean()
        return Runnable {
            if (finished.compareAndSet(false, true)) {
                updateListeners.forEach { it.updateActionFinished(packageJson) }
                installedListeners.forEach(InstalledDependenciesChangeListener::installedDependenciesChanged)
            }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PackageJsonDependenciesExternalUpdateManager =
            project.getService(PackageJsonDependenciesExternalUpdateManager::class.java)
    }
}
