/*
 * All state lives in shared Refs, so the header flag, muxer and last timestamp persist across
 * calls and are visible to the owner.
 */
package dev.a17.bridavex.link

import java.io.BufferedOutputStream
import kotlin.jvm.internal.Ref

/** Sends an HTTP header once, then muxes pictures and AAC into MPEG-TS on the same
 *  output; audio takes the timestamp of the last picture. */
internal class StreamSink(
    private val headerSent: Ref.BooleanRef,
    private val buf: BufferedOutputStream,
    private val mux: Ref.ObjectRef<TsMux?>,
    private val lastPts: Ref.LongRef,
    private val delivered: () -> Unit
) : LiveSink {
    override fun picture(nals: List<ByteArray>, pts: Long?) {
        // The header and muxer are created on the first picture, so audio arriving before it is
        // dropped by the null-safe call below.
        if (!headerSent.element) {
            headerSent.element = true
            buf.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\n" +
                "Cache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray())
            mux.element = TsMux(true) { buf.write(it) }
        }
        // For example, a null pts after 90000 gives 93000.
        lastPts.element = pts ?: (lastPts.element + 3000) // no timestamp → step 3000 past the last one
        mux.element!!.picture(nals, lastPts.element)
        buf.flush()
        delivered()
    }
    override fun adts(frames: ByteArray) { mux.element?.audio(frames, lastPts.element) }
}
