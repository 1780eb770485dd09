/*
 * Six match-type constants ending with NOT_FOUND; declaration order fixes ordinal() and compareTo
 * results.
 */
package io.brilavio.model

enum class MatchType {
    DIRECT,
    LINKED,
    TRANSITIVE,
    LOCKFILE_ONLY,
    PROVIDER,
    NOT_FOUND,
}
