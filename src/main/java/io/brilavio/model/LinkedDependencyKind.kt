/*
 * Eleven link kinds spanning Yarn, pnpm and npm variants plus link, file and node_modules cases;
 * reordering changes ordinal().
 */
package io.brilavio.model

enum class LinkedDependencyKind {
    YARN_CLASSIC_LINK,
    YARN_PORTAL,
    YARN_PNP_LINK,
    YARN_WORKSPACE,
    YARN_PNP_WORKSPACE,
    PNPM_LINK,
    PNPM_WORKSPACE,
    NPM_LINK,
    LINK_PROTOCOL,
    FILE_PROTOCOL,
    NODE_MODULES_LINK,
}
