/*
 * Tracks which source roots are under manual installation, counting overlapping suppress calls per
 * normalized path so that a root stays listed until every handle covering it is closed. Each
 * change publishes the full current root set on the project message bus.
 */
package io.brilavio.services

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean

/** Project-scoped, reference-counted source roots under manual installation. */
@Service(Service.Level.PROJECT)
class AutoInstallSuppression(private val project: Project) {
  private val counts = linkedMapOf<Path, Int>()

  fun roots(): Set<Path> = synchronized(counts) { counts.keys.toSet() }

  fun suppress(paths: Set<Path>): AutoCloseable {
    // Normalizing makes different spellings of one path share a counter, and duplicates in the
    // input collapse into a single increment.
    val normalized = paths.map { it.toAbsolutePath().normalize() }.toSet()
    synchronized(counts) {
      normalized.forEach { counts[it] = (counts.getOrDefault(it, 0) + 1) }
    }
    notifyListeners()
    val closed = AtomicBoolean()
    return AutoCloseable {
      // The flag turns a second close into a no-op, so each handle decrements its paths only once.
      if (closed.compareAndSet(false, true)) {
        synchronized(counts) {
          normalized.forEach { path ->
            val next = counts.getValue(path) - 1
            if (next == 0) counts.remove(path) else counts[path] = next
          }
        }
        notifyListeners()
      }
    }
  }

  private fun notifyListeners() {
    if (!project.isDisposed) {
      project.messageBus.syncPublisher(TOPIC).changed(roots())
    }
  }

  fun interface Listener {
    fun changed(roots: Set<Path>)
  }

  companion object {
    val TOPIC: Topic<Listener> =
        Topic.create("Dependency Radar manual installation", Listener::class.java)
  }
}
