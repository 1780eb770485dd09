/*
 * Four transport constants: symbolic link, Windows junction, PnP and local protocol.
 */
package io.brilavio.model

enum class LinkedDependencyTransport {
    SYMBOLIC_LINK,
    WINDOWS_JUNCTION,
    PNP,
    LOCAL_PROTOCOL,
}
