/*
 * Direct or transitive dependency kinds, each with a lowercase string key.
 */
package io.brilavio.ui.state

internal enum class ConsumerDependencyRelation(val key: String) {
    DIRECT("direct"),
    TRANSITIVE("transitive")
}
