/*
 * tick runs before each picture is forwarded; AAC frames pass straight through, while PCM is
 * handed to the encoder rather than to the sink directly.
 */
package dev.a17.bridavex.link

/**
 * Relays camera pictures and AAC audio to the live sink, ticking on every picture;
 * PCM audio goes through the AAC encoder.
 */
internal class LiveOutSink(
    private val tick: () -> Unit,
    private val sink: LiveSink,
    private val aac: PcmToAac
) : RtspSink {
    override fun picture(nals: List<ByteArray>, ts: Long) { tick(); sink.picture(nals, ts) }
    override fun aac(adts: ByteArray) { sink.adts(adts) }
    override fun pcm(samples: ShortArray, rate: Int) = aac.feed(samples, rate)
}
