// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): a version as a package reports it. Written from
// the plug-in's calls.
package com.intellij.util.text

class SemVer(val rawVersion: String)
