package dev.a17.bridavex.link

/**
 * What the client delivers media to.
 */
interface RtspSink {
  /** Called once the tracks are set up. */
  fun started(video: Sdp.Media, audio: Sdp.Media?) {}
  /** One access unit, NALs in decode order, parameter sets as ordinary in-band NALs. */
  fun picture(nals: List<ByteArray>, ts: Long)
  /** One AAC access unit. */
  fun aac(adts: ByteArray) {}
  /** PCM audio samples at [rate]. */
  fun pcm(samples: ShortArray, rate: Int) {}
}
