/*
 * Remembers each project's expanded tree nodes as sets of string-list paths, along with the
 * displayed project and panel height.
 */
package io.brilavio.ui.state

import java.nio.file.Path

class DependencyTreeState {
    var displayedProjectPath: Path? = null

    /** Access-ordered map that drops the least recently used project once the limit is exceeded. */
    val expandedPathsByProject: MutableMap<Path, Set<List<String>>> =
        object : LinkedHashMap<Path, Set<List<String>>>(16, 0.75f, true) {
            // Checked after each insert; removal starts when the 257th distinct project is added,
            // and it evicts the entry read or written longest ago.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Path, Set<List<String>>>?): Boolean =
                size > MAX_REMEMBERED_PROJECTS
        }
    var expandedPanelHeight: Int = -1

    fun retainProjects(paths: Set<Path>) {
        expandedPathsByProject.keys.retainAll(paths)
    }

    companion object {
        const val MAX_REMEMBERED_PROJECTS = 256
    }
}
