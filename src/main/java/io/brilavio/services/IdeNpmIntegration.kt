/*
 * Connects the plugin to the IDE's npm dependency tracking. It finds and saves unsaved dependency
 * files under a root, and wraps the plugin's own installs in the IDE's update-action start and
 * finish calls. It also forwards manifest and installed-dependency changes, and suppresses
 * auto-install per root while an external install runs. A thread-local flag marks updates the
 * plugin starts itself, so the listener registered in connect skips them.
 */
package io.brilavio.services

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.javascript.nodejs.packageJson.InstalledDependenciesChangeListener
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.javascript.nodejs.packageJson.UpdateDependenciesActionListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import java.nio.file.Path

internal object IdeNpmIntegration {
	// Set while this plugin drives an update itself, so its own listener ignores it.
	private val ownLifecycle = ThreadLocal.withInitial { false }
	/**
	 * File names that make a path count in relevant; the same names under a root are refreshed
	 * after an install.
	 */
	val dependencyFiles = setOf(
		"package.json",
		"package-lock.json",
		"npm-shrinkwrap.json",
		"yarn.lock",
		"pnpm-lock.yaml",
		"pnpm-workspace.yaml",
		"bun.lock",
		"bun.lockb",
		".npmrc",
		".yarnrc",
		".yarnrc.yml",
		"bunfig.toml"
	)

	/**
	 * Restores the previous value rather than false, so nested calls keep the outer flag, and the
	 * finally block resets it even when the action throws.
	 */
	private fun <T> ownUpdate(action: () -> T): T {
		val previous = ownLifecycle.get()
		ownLifecycle.set(true)
		return try { action() } finally { ownLifecycle.set(previous) }
	}

	private fun relevantUnsavedDocument(manager: FileDocumentManager, document: Document, root: Path): Boolean {
		// Documents with no backing file, or whose file is not on the local disk, never count.
		val file = manager.getFile(document)?.takeIf { it.fileSystem.protocol == "file" } ?: return false
		return relevant(root, file.toNioPath())
	}

	fun hasUnsavedDependencies(root: Path) = ReadAction.computeBlocking<Boolean, RuntimeException> {
		val manager = FileDocumentManager.getInstance()
		manager.unsavedDocuments.any { relevantUnsavedDocument(manager, it, root) }
	}

	fun ensureSavedDependencies(root: Path) {
		// Without an application instance the check is skipped entirely.
		if (ApplicationManager.getApplication() == null) return
		// check throws IllegalStateException with this message when any relevant document is
		// unsaved.
		check(!hasUnsavedDependencies(root)) {
			"Save dependency files in $root and review the publication plan before continuing."
		}
	}

	fun saveDependencies(root: Path) {
		// invokeAndWait blocks the caller until saving finishes on the event thread, so files on
		// disk are current when this returns.
		ApplicationManager.getApplication().invokeAndWait {
			WriteIntentReadAction.run {
				val manager = FileDocumentManager.getInstance()
				manager.unsavedDocuments.filter { relevantUnsavedDocument(manager, it, root) }.forEach(manager::saveDocument)
			}
		}
	}

	fun <T> installing(project: Project, root: Path, action: () -> T): T {
		var completed: Runnable? = null
		try {
			ApplicationManager.getApplication().invokeAndWait {
				WriteIntentReadAction.run {
					// For a disposed project, completed stays null and the action still runs, just
					// without the start/finish lifecycle.
					if (project.isDisposed) return@run
					val manifest = LocalFileSystem.getInstance().findFileByNioFile(root.resolve("package.json"))
					// Wrapped in ownUpdate so the update listener ignores the start event this
					// call fires.
					completed = ownUpdate {
						PackageJsonDependenciesExternalUpdateManager.getInstance(project).updateActionStarted(manifest, "Dependency Radar install")
					}
				}
			}
			return action()
		} finally {
			// Runs whether the action returned or threw; the finish callback is also flagged as an
			// own update, then the files are refreshed.
			ApplicationManager.getApplication().invokeLater {
				if (!project.isDisposed) {
					ownUpdate { completed?.run() }
					refreshInstalled(project, root)
				}
			}
		}
	}

	fun connect(
		project: Project,
		owner: Disposable,
		onManifest: (Path) -> Unit,
		onInstalled: () -> Unit,
		onExternalInstallStarted: (Path) -> Unit = {}
	) {
		val bus = project.messageBus.connect(owner)
		// Deleted manifests are dropped, and only local files reach onManifest.
		bus.subscribe(PackageJsonFileManager.CHANGES_TOPIC, PackageJsonFileManager.PackageJsonChangesListener { events ->
			events.asSequence().filter { it.type != PackageJsonFileManager.PackageJsonEventType.DELETED }
				.map { it.file }
				.filter { it.fileSystem.protocol == "file" }
				.forEach { onManifest(it.toNioPath()) }
		})

		val manager = PackageJsonDependenciesExternalUpdateManager.getInstance(project)
		manager.addInstalledDependenciesChangeListener(object : InstalledDependenciesChangeListener {
			override fun installedDependenciesChanged() {
				onInstalled()
			}
		}, owner)
		// Suppressions held per root while external installs run, closed in start order.
		val pauses = mutableMapOf<Path, ArrayDeque<AutoCloseable>>()
		val updateListener = object : UpdateDependenciesActionListener {
			override fun updateActionStarted(packageJson: VirtualFile?) {
				// Events fired inside ownUpdate are the plugin's own install and are ignored.
				if (ownLifecycle.get()) return
				val root = manifestRoot(project, packageJson) ?: return
				val pause = project.service<AutoInstallSuppression>().suppress(setOf(root))
				// A deque per root lets overlapping installs on one root each hold a pause; a
				// finish closes the oldest one.
				synchronized(pauses) { pauses.computeIfAbsent(root) { ArrayDeque() }.addLast(pause) }
				onExternalInstallStarted(root)
			}

			override fun updateActionFinished(packageJson: VirtualFile?) {
				if (ownLifecycle.get()) return
				val root = manifestRoot(project, packageJson) ?: return
				val pause = synchronized(pauses) {
					// Empty deques are removed, so the map holds only roots with open pauses; a
					// finish with no matching start closes nothing.
					pauses[root]?.removeFirstOrNull().also { if (pauses[root]?.isEmpty() == true) pauses.remove(root) }
				}
				pause?.close()
			}
		}
		manager.addUpdateActionListener(updateListener)
		Disposer.register(owner, Disposable {
			manager.removeUpdateActionListener(updateListener)
			// Pauses still open at disposal are collected under the lock but closed outside it, so
			// suppression never outlives the connection.
			val stale = synchronized(pauses) { pauses.values.flatMap { it }.also { pauses.clear() } }
			stale.forEach(AutoCloseable::close)
		})
	}

	fun relevant(root: Path, path: Path): Boolean {
		val normalized = path.toAbsolutePath().normalize()
		val base = root.toAbsolutePath().normalize()
		// With root /p, /p/a/package.json matches, and so does /package.json because /p starts
		// with its parent /; /p/node_modules/x/package.json is rejected.
		return normalized.fileName.toString() in dependencyFiles &&
			normalized.none { it.toString() in setOf("node_modules", ".git", ".yarn") } &&
			(normalized.startsWith(base) || base.startsWith(normalized.parent))
	}

	private fun refreshInstalled(project: Project, root: Path) {
		val files = dependencyFiles.map { root.resolve(it) } + listOf(root.resolve("node_modules"), root.resolve(".pnp.cjs"), root.resolve(".pnp.loader.mjs"))
		// Asynchronous, non-recursive refresh; the callback restarts analysis of package.json so
		// its highlighting reflects what was installed.
		LocalFileSystem.getInstance().refreshNioFiles(files, true, false) {
			ApplicationManager.getApplication().invokeLater {
				if (!project.isDisposed) ReadAction.runBlocking {
					LocalFileSystem.getInstance().findFileByNioFile(root.resolve("package.json"))?.let { file ->
						PsiManager.getInstance(project).findFile(file)?.let { psi ->
							DaemonCodeAnalyzer.getInstance(project).restart(psi, "Dependency Radar installation finished")
						}
					}
				}
			}
		}
	}

	// Directory of a local package.json, falling back to the project base path.
	private fun manifestRoot(project: Project, file: VirtualFile?): Path? {
		// For /p/app/package.json this gives /p/app; a null or non-local file falls back to the
		// base path, and null makes the listener return.
		file?.takeIf { it.fileSystem.protocol == "file" }?.toNioPath()?.parent?.let { return it }
		return project.basePath?.let(Path::of)
	}
}
