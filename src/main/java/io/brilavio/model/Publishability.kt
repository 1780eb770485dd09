/*
 * Three-way classification of whether a package can be published.
 */
package io.brilavio.model

enum class Publishability { PUBLISHABLE, PRIVATE, NOT_CONFIGURED }
