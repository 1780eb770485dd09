// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): reads one output stream of a running process on a
// background thread and hands the decoded text on. Written from the plug-in's calls.
package com.intellij.util.io

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import kotlin.concurrent.thread

class BaseOutputReader(
    private val stream: InputStream,
    private val charset: Charset,
    private val process: Process,
    name: String,
    private val onText: (String) -> Unit,
) {
    /**
     * NON_BLOCKING reads only what is available and stops once the process has ended and nothing is left, even if a
     * child of the process still holds the stream open.
     */
    class Options private constructor() {
        companion object {
            @JvmField
            val NON_BLOCKING = Options()
        }
    }

    private val reader = thread(isDaemon = true, name = "Output reader: $name") { read() }

    /** Waits until the reader has handed on all its text. */
    fun join() = reader.join()

    private fun read() {
        val decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
        val bytes = ByteBuffer.allocate(BUFFER_SIZE)
        val chars = CharBuffer.allocate(BUFFER_SIZE * 2)
        try {
            while (true) {
                val available = stream.available()
                if (available == 0) {
                    if (!process.isAlive && stream.available() == 0) break
                    Thread.sleep(SLEEP_MILLIS)
                    continue
                }
                val length = minOf(available, bytes.remaining())
                val count = stream.read(bytes.array(), bytes.position(), length)
                if (count < 0) break
                bytes.position(bytes.position() + count)
                bytes.flip()
                decoder.decode(bytes, chars, false)
                bytes.compact()
                emit(chars)
            }
        } catch (_: IOException) {
            // The stream was closed, e.g. because the process was destroyed.
        } catch (_: InterruptedException) {
        }
        bytes.flip()
        decoder.decode(bytes, chars, true)
        decoder.flush(chars)
        emit(chars)
    }

    /** Hands on the decoded text line by line; an unfinished line is handed on as it is. */
    private fun emit(chars: CharBuffer) {
        chars.flip()
        val text = chars.toString()
        chars.clear()
        var start = 0
        while (start < text.length) {
            val end = text.indexOf('\n', start).let { if (it < 0) text.length else it + 1 }
            onText(text.substring(start, end))
            start = end
        }
    }

    private companion object {
        const val BUFFER_SIZE = 8192
        const val SLEEP_MILLIS = 5L
    }
}
