/*
 * Wraps a raw HTTP body stream and returns only the chunk payloads, parsing each hex size line,
 * counting down the bytes left and consuming the line break after each chunk; next() runs before
 * every read to start a new chunk once the current one is used up.
 */
package dev.a17.bridavex.link

import java.io.InputStream

/**
 * Decodes `Transfer-Encoding: chunked` on the fly.
 */
internal class ChunkedBody(private val src: InputStream) : InputStream() {
    private var left = 0L
    private var done = false

    private fun line(): String {
        val sb = StringBuilder()
        while (true) {
            val c = src.read()
            if (c < 0 || c == '\n'.code) break
            sb.append(c.toChar())
        }
        return sb.toString().trim()
    }

    private fun next(): Boolean {
        if (done) return false
        if (left == 0L) {
            // A blank line here is a leftover line break, so the size is taken from the following
            // line.
            val size = line().substringBefore(';').ifEmpty { line().substringBefore(';') }
            // An unparsable size counts as 0 and ends the body.
            left = size.toLongOrNull(16) ?: 0
            if (left == 0L) { // 0-length chunk: end of body (+ trailers, ignored)
                while (line().isNotEmpty()) {}
                done = true
                return false
            }
        }
        return true
    }

    override fun read(): Int {
        if (!next()) return -1
        val b = src.read()
        if (b >= 0 && --left == 0L) line() // chunk-terminating CRLF
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (!next()) return -1
        val n = src.read(b, off, minOf(len.toLong(), left).toInt())
        if (n > 0) {
            left -= n
            if (left == 0L) line() // chunk-terminating CRLF
        }
        return n
    }
}
