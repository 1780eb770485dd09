// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the Git plug-in's version-control entry. Written from the plug-in's calls.
package git4idea

import com.intellij.openapi.vcs.VcsKey

class GitVcs private constructor() {
    companion object {
        private val KEY = VcsKey()

        /** The key under which the Git plug-in registers its repository creator. */
        @JvmStatic
        fun getKey(): VcsKey = KEY
    }
}
