/*
 * The result of fetching a package readme: its markdown with an optional base URI, or a message.
 */
package io.brilavio.services

sealed interface PackageReadme {
    data class Content(
        val markdown: String,
        val baseUri: String? = null,
    ) : PackageReadme

    data class Unavailable(val message: String) : PackageReadme

    data class Failure(val message: String) : PackageReadme
}
