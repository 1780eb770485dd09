/*
 * Update modes, each with the string key it is known by.
 */
package io.brilavio.services.actions

enum class ConsumerUpdateMode(val key: String) {
    MAJOR("major"), MINOR("minor"), LATEST("latest")
}
