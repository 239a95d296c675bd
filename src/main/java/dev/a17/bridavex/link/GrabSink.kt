/*
 * Forwards each picture's NAL units to the decoder unchanged, ignoring the timestamp.
 */
package dev.a17.bridavex.link

/** Feeds every picture to the frame decoder. */
internal class GrabSink(private val decoder: FrameDecoder) : RtspSink {
    override fun picture(nals: List<ByteArray>, ts: Long) = decoder.feed(nals)
}
