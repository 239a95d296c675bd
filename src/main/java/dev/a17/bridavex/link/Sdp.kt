package dev.a17.bridavex.link

import java.util.Base64
import java.util.Locale

/**
 * The little SDP a RTSP camera offers, read just far enough to know what is
 * coming: each media's payload type, codec, clock/channels and `fmtp` (which
 * for H.264 carries the SPS/PPS, and for AAC the AudioSpecificConfig). Control
 * URLs come back relative — resolved here so the player only ever sees absolute.
 */
object Sdp {
    /** One media description (m= section). */
    data class Media(
        val type: String,            // "video" | "audio"
        val pt: Int,
        val codec: String,           // upper case: H264 | H265 | AAC |  …
        val clock: Int,
        val channels: Int,
        val control: String,         // absolute control URL
        val fmtp: Map<String, String>,
    )

    fun parse(sdp: String, base: String): List<Media> {
        val out = mutableListOf<Media>()
        var cur: MutableMap<String, Any?>? = null   // current media being filled

        fun close() {
            val m = cur ?: return
            // Resolve the media control URL against the stream base.
            val control = (m["control"] as String?) ?: ""
            val resolved = when {
                control.isEmpty() || control == "*" -> base
                control.startsWith("rtsp://") || control.startsWith("rtsps://") -> control
                else -> base.trimEnd('/') + "/" + control
            }
            out.add(Media(
                type = m["type"] as String,
                pt = m["pt"] as Int,
                codec = (m["codec"] as String?) ?: "",
                clock = (m["clock"] as Int?) ?: 90000,
                channels = (m["channels"] as Int?) ?: 1,
                control = resolved,
                fmtp = (m["fmtp"] as Map<String, String>?) ?: emptyMap(),
            ))
        }

        for (raw in sdp.lines()) {
            val line = raw.trim()
            when {
                line.startsWith("m=") -> {
                    close()
                    val parts = line.removePrefix("m=").split(' ')
                    // m=<type> <port> <proto> <pt>
                    val pt = parts.getOrNull(3)?.toIntOrNull() ?: -1
                    cur = mutableMapOf("type" to parts[0], "pt" to pt)
                }
                cur != null && line.startsWith("a=") -> {
                    val attr = line.removePrefix("a=")
                    when {
                        attr.startsWith("control:") -> cur!!["control"] = attr.removePrefix("control:")
                        attr.startsWith("rtpmap:") -> {
                            // rtpmap:<pt> <codec>/<clock>[/<ch>]
                            val (pt, rest) = attr.removePrefix("rtpmap:").split(' ', limit = 2).let {
                                it[0].toIntOrNull() to it.getOrElse(1) { "" }
                            }
                            if (pt == cur!!["pt"]) {
                                val bits = rest.split('/')
                                cur!!["codec"] = bits[0].uppercase(Locale.ROOT)
                                cur!!["clock"] = bits.getOrNull(1)?.toIntOrNull()
                                cur!!["channels"] = bits.getOrNull(2)?.toIntOrNull()
                            }
                        }
                        attr.startsWith("fmtp:") -> {
                            val (pt, rest) = attr.removePrefix("fmtp:").split(' ', limit = 2).let {
                                it[0].toIntOrNull() to it.getOrElse(1) { "" }
                            }
                            if (pt == cur!!["pt"]) {
                                val kv = rest.split(';').map { it.trim() }.filter { it.contains('=') }
                                    .associate { it.substringBefore('=').lowercase(Locale.ROOT) to it.substringAfter('=') }
                                cur!!["fmtp"] = kv
                            }
                        }
                    }
                }
            }
        }
        close()
        return out
    }

    /**
     * The parameter sets an H.264 fmtp carries as `sprop-parameter-sets`: the
     * base64 SPS and PPS, comma-separated. Returned raw.
     */
    fun parameterSets(m: Media): List<ByteArray> {
        val p = m.fmtp["sprop-parameter-sets"] ?: return emptyList()
        return p.split(',').mapNotNull {
            runCatching { Base64.getDecoder().decode(it.trim()) }.getOrNull()
        }.filter { it.isNotEmpty() }
    }

    /**
     * AAC's `config=` fmtp is hex with the two AudioSpecificConfig bytes. From
     * them — profile, frequency index, channel config — we can derive the rate
     * and shape for an [Adts.Header]. Returns null when it isn't there.
     */
    fun aacConfig(m: Media): Adts.Header? {
        val hex = m.fmtp["config"] ?: return null
        if (hex.length < 4) return null
        val b = hex.substring(0, 4).toIntOrNull(16) ?: return null
        val profile = (b shr 11)           // MPEG-4 audio object type (1=AAC Main … 2=LC)
        val freqIdx = (b shr 7) and 0xF
        val chanCfg = (b shr 3) and 0xF
        val rates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
        val rate = rates.getOrElse(freqIdx) { m.clock }
        val ch = if (chanCfg == 0) m.channels else chanCfg
        return Adts.Header(rate, ch, profile)
    }
}
