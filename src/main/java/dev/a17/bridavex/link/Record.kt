/*
 * Writes a file to a raw stream as an HTTP/1.1 response, serving at most one byte range. The range
 * is resolved first, then the status and headers are written, then the body is copied from the
 * start offset. An unsatisfiable range ends the call after a 416 header with no body.
 */
package dev.a17.bridavex.link

import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile

/** Stream a file as an HTTP response honouring a Range header; without a
 *  range header the full file is sent. [downloadName] != null adds a
 *  Content-Disposition attachment header so the file is saved instead of
 *  shown inline. */
fun serveFile(out: OutputStream, f: File, mime: String, range: String?, downloadName: String? = null) {
    val len = f.length()
    var start = 0L; var end = len - 1; var partial = false
    val m = Regex("bytes=(\\d*)-(\\d*)").find(range ?: "")
    if (m != null) {
        partial = true
        val s = m.groupValues[1]; val e = m.groupValues[2]
        // With len 1000: "bytes=100-" gives 100..999, "bytes=0-2000" clamps end to 999, and
        // "bytes=-300" gives 700..999.
        if (s.isNotEmpty()) { start = s.toLong(); if (e.isNotEmpty()) end = minOf(e.toLong(), end) }
        else if (e.isNotEmpty()) start = maxOf(0L, len - e.toLong())   // "-N": last N bytes
    }
    // unsatisfiable range → 416 instead of a negative Content-Length
    if (partial && (start > end || start >= len)) {
        out.write(("HTTP/1.1 416 Range Not Satisfiable\r\n" +
            "Content-Range: bytes */$len\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").toByteArray())
        out.flush(); return
    }
    // Both ends are inclusive, so 0..99 is 100 bytes.
    val n = end - start + 1
    // strip characters that would break out of the header line
    val cd = if (downloadName != null) "Content-Disposition: attachment; filename=\"${downloadName.replace(Regex("[\\r\\n\"]"), "_")}\"\r\n" else ""
    out.write(("HTTP/1.1 ${if (partial) "206 Partial Content" else "200 OK"}\r\n" +
        "Content-Type: $mime\r\nAccept-Ranges: bytes\r\n" +
        (if (partial) "Content-Range: bytes $start-$end/$len\r\n" else "") +
        "Content-Length: $n\r\n" + cd + "Cache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray())
    RandomAccessFile(f, "r").use { raf ->
        raf.seek(start)
        val buf = ByteArray(65536); var left = n
        // Copies in 64 KiB chunks; a read of -1 ends the copy early if the file has become
        // shorter.
        while (left > 0) { val r = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt()); if (r < 0) break; out.write(buf, 0, r); left -= r }
    }
    out.flush()
}
