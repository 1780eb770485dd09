/*
 * Possible chain origins; only the lockfile-based constants carry a file name.
 */
package io.brilavio.model

enum class DependencyChainOrigin(val fileName: String?) {
    /**
     * MANIFEST and LINKED have no backing lockfile, so fileName is null.
     */
    MANIFEST(null),
    LINKED(null),
    YARN_LOCK("yarn.lock"),
    PACKAGE_LOCK("package-lock.json"),
    PNPM_LOCK("pnpm-lock.yaml"),
}
