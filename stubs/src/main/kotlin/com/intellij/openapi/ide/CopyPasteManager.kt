// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the clipboard, as the system clipboard. Written from the plug-in's calls.
package com.intellij.openapi.ide

import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.IOException

class CopyPasteManager {
    private val clipboard: Clipboard get() = Toolkit.getDefaultToolkit().systemClipboard

    fun setContents(content: Transferable) {
        clipboard.setContents(content, null)
    }

    /** Whether the clipboard offers any of [flavors]; false while another program holds it. */
    fun areDataFlavorsAvailable(vararg flavors: DataFlavor): Boolean = try {
        flavors.any { clipboard.isDataFlavorAvailable(it) }
    } catch (error: IllegalStateException) {
        false
    }

    /** The clipboard's content in [flavor], or null when it has none or is unavailable. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getContents(flavor: DataFlavor): T? = try {
        clipboard.getData(flavor) as T?
    } catch (error: UnsupportedFlavorException) {
        null
    } catch (error: IOException) {
        null
    } catch (error: IllegalStateException) {
        null
    }

    companion object {
        private val instance = CopyPasteManager()

        @JvmStatic
        fun getInstance(): CopyPasteManager = instance
    }
}
