// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): where scrolling places the caret. Written from the plug-in's calls.
package com.intellij.openapi.editor

enum class ScrollType { CENTER }
