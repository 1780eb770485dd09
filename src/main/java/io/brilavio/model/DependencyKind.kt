/*
 * Maps each dependency kind to the manifest section key it is read from.
 */
package io.brilavio.model

enum class DependencyKind(val manifestSection: String) {
    DEPENDENCY("dependencies"),
    DEV_DEPENDENCY("devDependencies"),
    PEER_DEPENDENCY("peerDependencies"),
    OPTIONAL_DEPENDENCY("optionalDependencies");

    companion object {
        /**
         * Lookup from section key to kind, so "devDependencies" gives DEV_DEPENDENCY and an
         * unknown key gives null.
         */
        val sections = entries.associateBy(DependencyKind::manifestSection)
    }
}
