/*
 * Registry base URI plus an optional raw Authorization header value.
 */
package io.brilavio.services

import java.net.URI

data class RegistryHttpSettings(val registry: URI, val authorization: String? = null)
