/*
 * Tests BranchInstallPolicy on real git repositories, calling configure with the project's info
 * before asking anything else. prepare answers Ready, Skip or Deferred with a message key,
 * depending on a merge in progress, dirty files after a branch switch, the install-on-switch flag
 * and unsaved documents. needsEvent decides whether a branch event for a directory calls for an
 * install: only a different branch of the project's own repository does.
 */
package io.brilavio.ui.state

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import io.brilavio.model.CurrentProjectInfo
import io.brilavio.services.IdeNpmIntegration
import io.brilavio.services.NpmDependencyScannerService
import io.brilavio.testing.TestProjects
import io.brilavio.testing.TestProjects.git
import io.brilavio.testing.TestProjects.gitRepository
import io.brilavio.testing.TestProjects.packageJson
import io.brilavio.testing.TestProjects.tempDir
import io.brilavio.testing.TestProjects.write
import io.brilavio.ui.state.AutoInstallPreparation.Deferred
import io.brilavio.ui.state.AutoInstallPreparation.Ready
import io.brilavio.ui.state.AutoInstallPreparation.Skip
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BranchInstallPolicyTest {
    /**
     * Opens the directory as a project and reads its info through the scanner service; !! fails
     * the test if there is none.
     */
    private fun currentProject(dir: Path): CurrentProjectInfo =
        TestProjects.openProject(dir).service<NpmDependencyScannerService>().readCurrentProjectInfo()!!

    @Test
    fun `prepare defers during a git operation, for dirty files after a switch and for unsaved documents`() {
        val app = gitRepository(write(tempDir(), "package.json" to packageJson("app")))
        git(app, "branch", "feature")
        val current = currentProject(app)
        var installOnSwitch = false
        // The flag is read through a lambda on every call, so setting installOnSwitch later
        // changes the policy's answers.
        val policy = BranchInstallPolicy({ installOnSwitch }, IdeNpmIntegration::hasUnsavedDependencies)
        policy.configure(current)
        assertEquals(Ready, policy.prepare(current))

        // A MERGE_HEAD file marks a merge in progress, which defers the install until it is gone.
        Files.createFile(app.resolve(".git/MERGE_HEAD"))
        assertEquals(Deferred("auto.install.deferred.git"), policy.prepare(current))
        Files.delete(app.resolve(".git/MERGE_HEAD"))

        git(app, "checkout", "-q", "feature")
        // After the switch package.json gets an uncommitted dependency: Skip while the flag is
        // off, Deferred as dirty once it is on.
        write(app, "package.json" to packageJson("app", dependencies = mapOf("lib" to "^1.0.0")))
        assertEquals(Skip, policy.prepare(current))
        installOnSwitch = true
        assertEquals(Deferred("auto.install.deferred.dirty"), policy.prepare(current))
        // Restoring package.json from the index leaves the tree clean, so prepare gives Ready.
        git(app, "checkout", "-q", "--", "package.json")
        assertEquals(Ready, policy.prepare(current))

        val documents = FileDocumentManager.getInstance()
        val document = documents.getDocument(VirtualFile(app.resolve("package.json")))!!
        // An edit kept only in the document defers even though the file on disk is clean; saving
        // gives Ready again.
        document.setText(packageJson("app", version = "1.0.1"))
        assertEquals(Deferred("auto.install.deferred.unsaved"), policy.prepare(current))
        documents.saveDocument(document)
        assertEquals(Ready, policy.prepare(current))
    }

    @Test
    fun `only another checkout of the project's own repository needs an install`() {
        val outer = gitRepository(write(tempDir(), "README.md" to "outer"))
        // app is a repository nested inside the outer one.
        val app = gitRepository(write(outer.resolve("app"), "package.json" to packageJson("app")))
        val policy = BranchInstallPolicy({ true }, { false })
        policy.configure(currentProject(app))
        // The project sits on main, so an event for main is no switch; feature is; events for
        // outer or an unrelated directory are ignored.
        assertFalse(policy.needsEvent(app, "branch:main"))
        assertTrue(policy.needsEvent(app, "branch:feature"))
        assertFalse(policy.needsEvent(outer, "branch:feature"))
        assertFalse(policy.needsEvent(tempDir(), "branch:feature"))
    }
}
