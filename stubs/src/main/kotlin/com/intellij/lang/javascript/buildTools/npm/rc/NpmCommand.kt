// Stand-in for the IntelliJ Platform's Node.js/npm support (hosting the plug-in): the package-manager commands the
// plug-in runs. Written from the plug-in's calls.
package com.intellij.lang.javascript.buildTools.npm.rc

enum class NpmCommand(private val cliOption: String) {
    INSTALL("install"),
    PUBLISH("publish"),

    /** The npm-compatible command group of Yarn 2+ (`yarn npm info`, `yarn npm publish`). */
    NPM("npm"),
    INFO("info"),
    VIEW("view");

    /** The word after the package manager's name on the command line; these commands use the same word for Yarn. */
    fun getCliOption(isYarn: Boolean): String = cliOption
}
