// Stand-in for the IntelliJ Platform's Node.js support (hosting the plug-in): a package-manager package on this
// machine, here its executable, and a reference to one. Written from the plug-in's calls.
package com.intellij.javascript.nodejs.util

import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.openapi.project.Project
import com.intellij.util.EnvironmentUtil
import com.intellij.util.text.SemVer
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class NodePackage(
    /** The executable's path in the form of this system. */
    val systemDependentPath: String,
) {
    /** The package's name, e.g. "npm" for .../bin/npm or npm.cmd. */
    val name: String get() = File(systemDependentPath).name.substringBefore('.')

    /**
     * The version the executable prints for `--version`, run with the project's node first on PATH; null when it
     * cannot be run or prints nothing.
     */
    fun getVersion(project: Project?): SemVer? {
        versions[systemDependentPath]?.let { return it }
        val variables = EnvironmentUtil.getEnvironmentMap().toMutableMap()
        project?.let { NodeJsInterpreterManager.getInstance(it).interpreter }
            ?.let { NodeCommandLineUtil.prependNodeDirToPATH(variables, it) }
        val process = ProcessBuilder(systemDependentPath, "--version").redirectError(ProcessBuilder.Redirect.DISCARD)
            .apply { environment().clear(); environment().putAll(variables) }
            .start()
        process.outputStream.close()
        // Warnings go to stderr, which is dropped; the few characters of a version fit the pipe, so the process ends
        // before its output is read.
        if (!process.waitFor(VERSION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroy()
            return null
        }
        val output = process.inputStream.bufferedReader().readText()
        if (process.exitValue() != 0) return null
        val version = output.lineSequence().map(String::trim).firstOrNull(String::isNotEmpty)?.removePrefix("v") ?: return null
        return SemVer(version).also { versions[systemDependentPath] = it }
    }

    private companion object {
        const val VERSION_TIMEOUT_SECONDS = 30L
        val versions = ConcurrentHashMap<String, SemVer>()
    }
}

/** A package manager as the settings name it: a package path or a bare name such as "npm". */
class NodePackageRef(val identifier: String)
