/*
 * What a live view is played into: every camera source (IP cameras over RTSP, Nest over RTSP or
 * WebRTC, Ring over WebRTC) hands its pictures here, and AAC or Opus sound when it has any. A
 * sink that wants only pictures overrides picture alone.
 */
package dev.a17.bridavex.link

/** Receives one live view: pictures as H.264 NAL units, and sound as ADTS AAC or Opus. */
interface LiveSink {
    /** One access unit, NALs in decode order; [pts] on the 90 kHz clock, or null when the source gave none. */
    fun picture(nals: List<ByteArray>, pts: Long?)
    /** One or more ADTS-framed AAC frames. */
    fun adts(frames: ByteArray) {}
    /** One Opus packet. */
    fun opus(packet: ByteArray) {}
}
