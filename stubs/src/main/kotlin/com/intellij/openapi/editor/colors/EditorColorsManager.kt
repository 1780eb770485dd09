// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): EditorColorsManager and its global colour scheme,
// of which the plug-in reads the editor font. Written from the plug-in's calls.
package com.intellij.openapi.editor.colors

import java.awt.Font

class EditorColorsScheme {
    /** The editor's font family: Java's logical monospaced font. */
    val editorFontName: String get() = Font.MONOSPACED
}

class EditorColorsManager private constructor() {
    val globalScheme: EditorColorsScheme = EditorColorsScheme()

    companion object {
        private val instance = EditorColorsManager()

        @JvmStatic
        fun getInstance(): EditorColorsManager = instance
    }
}
