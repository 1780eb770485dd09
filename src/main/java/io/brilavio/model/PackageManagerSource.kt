/*
 * Origins from which a package manager choice can be determined.
 */
package io.brilavio.model

enum class PackageManagerSource { WEBSTORM, DEFAULT, PACKAGE_MANAGER_FIELD, DEV_ENGINES, VOLTA, ENGINES, YARN_PATH, PROJECT_CONFIGURATION, LOCKFILE }
