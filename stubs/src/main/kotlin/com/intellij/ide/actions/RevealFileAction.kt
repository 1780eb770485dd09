// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): opening a folder in the system's file manager. Written from the plug-in's calls.
package com.intellij.ide.actions

import java.awt.Desktop
import java.io.IOException
import java.nio.file.Path

/** Opens folders with the desktop's file manager, or prints the folder where there is no desktop. */
class RevealFileAction private constructor() {
    companion object {
        @JvmStatic
        fun getActionName(): String {
            val os = System.getProperty("os.name").orEmpty().lowercase()
            return when {
                os.startsWith("mac") -> "Reveal in Finder"
                os.startsWith("windows") -> "Show in Explorer"
                else -> "Open in Files"
            }
        }

        /** Always true: without a desktop the folder is printed instead. */
        @JvmStatic
        fun isDirectoryOpenSupported(): Boolean = true

        @JvmStatic
        fun openDirectory(directory: Path) {
            val desktop = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)
            if (!desktop) {
                println("Open directory: $directory")
                return
            }
            // Desktop.open can wait for the file manager, so it runs off the UI thread.
            Thread({
                try {
                    Desktop.getDesktop().open(directory.toFile())
                } catch (error: IOException) {
                    println("Open directory: $directory (${error.message})")
                } catch (error: UnsupportedOperationException) {
                    println("Open directory: $directory")
                }
            }, "RevealFileAction").apply { isDaemon = true }.start()
        }
    }
}
