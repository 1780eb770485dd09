/*
 * Where the Node runtime used to run a command was found.
 */
package io.brilavio.process

enum class NodeRuntimeSource {
    WEBSTORM,
    WEBSTORM_REMOTE,
    MISE,
    VOLTA,
    FNM,
    NVM,
    ASDF,
    NODENV,
    PATH,
}
