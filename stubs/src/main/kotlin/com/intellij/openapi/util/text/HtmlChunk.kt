// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): a piece of HTML. Written from the plug-in's calls.
package com.intellij.openapi.util.text

class HtmlChunk private constructor(private val html: String) {
    /** The HTML text of this chunk. */
    override fun toString(): String = html

    companion object {
        /** A chunk holding already formed HTML as it is. */
        @JvmStatic
        fun raw(html: String): HtmlChunk = HtmlChunk(html)
    }
}
