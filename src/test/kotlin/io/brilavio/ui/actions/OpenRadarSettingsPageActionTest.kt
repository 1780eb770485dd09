/*
 * Checks that the used-by settings action opens a dialog titled with its own settings page's name;
 * a background thread presses Cancel, and its future returns the title.
 */
package io.brilavio.ui.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import io.brilavio.BrilaVioBundle.message
import io.brilavio.testing.TestProjects
import io.brilavio.ui.answerDialog
import io.brilavio.ui.onEdt
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OpenRadarSettingsPageActionTest {
    @Test
    fun `a settings action opens its own settings page`() {
        val project = TestProjects.openProject(TestProjects.tempDir())
        val action = OpenRadarUsedBySettingsAction()
        // Set up before perform, which waits on the modal dialog until Cancel is pressed.
        val shown = answerDialog("Cancel")
        onEdt { AnActionEvent.perform(action, AnActionEvent.createEvent(action, project)) }
        assertEquals(message("configurable.dependencies.display.name"), shown.get(30, TimeUnit.SECONDS))
    }
}
