package io.brilavio.services

/**
 * Represents links to various package repositories and resources
 */
data class PackageLinks(
    val npmUrl: String? = null,
    val repositoryUrl: String? = null
)
