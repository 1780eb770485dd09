// Swing helpers for the UI tests; the stand-in's dialogs are plain modal windows, answered from another thread.
package io.brilavio.ui

import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.util.concurrent.CompletableFuture
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent
import kotlin.concurrent.thread

internal fun <T> onEdt(block: () -> T): T {
    if (SwingUtilities.isEventDispatchThread()) return block()
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

internal fun Component.descendants(): Sequence<Component> = sequence {
    yield(this@descendants)
    if (this@descendants is Container) components.forEach { yieldAll(it.descendants()) }
}

/** The one text component showing exactly [text]. */
internal fun Component.textField(text: String): JTextComponent =
    descendants().filterIsInstance<JTextComponent>().single { it.text == text }

internal fun waitUntil(timeoutMillis: Long = 60_000, what: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
        Thread.sleep(50)
    }
}

/** Waits until [find] gives a value, and returns it. */
internal fun <T : Any> waitFor(what: String, timeoutMillis: Long = 30_000, find: () -> T?): T {
    var found: T? = null
    waitUntil(timeoutMillis, what) { found = find(); found != null }
    return found!!
}

/** Presses [button] in the next dialog that shows it, typing [text] into its one text field first; completes with the dialog's title. */
internal fun answerDialog(button: String, text: String? = null): CompletableFuture<String> {
    val answered = CompletableFuture<String>()
    thread(isDaemon = true, name = "Dialog answer: $button") {
        runCatching {
            val (dialog, pressed) = waitFor("a dialog with $button") {
                onEdt {
                    Window.getWindows().filterIsInstance<JDialog>().filter { it.isShowing }.firstNotNullOfOrNull { dialog ->
                        dialog.descendants().filterIsInstance<AbstractButton>().firstOrNull { it.text == button }?.let { dialog to it }
                    }
                }
            }
            SwingUtilities.invokeLater {
                text?.let { dialog.descendants().filterIsInstance<JTextField>().single().text = it }
                pressed.doClick()
            }
            dialog.title
        }.fold(answered::complete, answered::completeExceptionally)
    }
    return answered
}
