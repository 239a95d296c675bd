/*
 * Wraps a raw HTTP body stream and returns at most a given number of bytes from it, so a request
 * with a Content-Length is read to its end and no further: the connection's next bytes are never
 * taken for body.
 */
package dev.a17.bridavex.link

import java.io.InputStream

/**
 * The first [limit] bytes of [src]; then end of stream. A source that ends early ends the body
 * early.
 */
internal class LimitedBody(private val src: InputStream, limit: Long) : InputStream() {
    private var left = limit

    override fun read(): Int {
        if (left <= 0) return -1
        val b = src.read()
        if (b >= 0) left-- else left = 0
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (left <= 0) return -1
        if (len == 0) return 0
        val n = src.read(b, off, minOf(len.toLong(), left).toInt())
        if (n > 0) left -= n else if (n < 0) left = 0
        return n
    }

    override fun available(): Int = minOf(src.available().toLong(), left).toInt()
}
