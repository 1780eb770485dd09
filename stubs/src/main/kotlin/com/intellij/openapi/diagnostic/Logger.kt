// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the IDE log, here lines on standard error. Debug
// lines are off, as in the IDE by default. Written from the plug-in's calls.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
    /** Debug logging is not enabled for any category, so this writes nothing. */
    @Suppress("UNUSED_PARAMETER")
    fun debug(message: String, error: Throwable?) = Unit

    fun warn(message: String, error: Throwable? = null) = write("WARN", message, error)

    private fun write(level: String, message: String, error: Throwable?) {
        synchronized(System.err) {
            System.err.println("$level - $category - $message")
            error?.printStackTrace()
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(category: Class<*>): Logger = Logger(category.name)
    }
}
