package dev.a17.bridavex.link

import java.io.ByteArrayOutputStream

/**
 * Minimal MPEG-TS demuxer: follows the first program's PMT, takes the
 * first H.264 video and the first MPEG audio / AAC (ADTS) stream,
 * reassembles their PES packets at every payload-unit start and hands
 * video on as NAL units. HEVC video sets [unsupported]; [streamTypes]
 * lists every stream type the PMT carried.
 */
class TsDemux(private val onAccessUnit: (List<ByteArray>, pts: Long?) -> Unit) {

    /** stream_type of the first audio ES the PMT listed; null if none. */
    var audioType: Int? = null
        private set

    /** Fired with each completed audio PES: the audio stream_type,
     *  the ES payload and its PTS, as on [onAccessUnit]. */
    var onAudio: ((streamType: Int, payload: ByteArray, pts: Long?) -> Unit)? = null

    var unsupported: Int? = null
        private set

    /** All stream_types seen in the last PMT, in ES-loop order. */
    var streamTypes: List<Int> = emptyList()
        private set

    private var pending = ByteArray(0)
    private var pmtPid = -1
    private var videoPid = -1
    private var audioPid = -1
    private val pes = ByteArrayOutputStream()
    private var inPes = false
    private val apes = ByteArrayOutputStream()
    private var inApes = false

    fun feed(chunk: ByteArray) {
        var data = if (pending.isEmpty()) chunk else pending + chunk
        var pos = 0
        while (data.size - pos >= 188) {
            if (data[pos] != 0x47.toByte()) { pos++ ; continue } // resync
            packet(data, pos)
            pos += 188
        }
        pending = data.copyOfRange(pos, data.size)
    }

    fun flush() { finishPes(); finishAudio() }

    private fun packet(b: ByteArray, at: Int) {
        val pid = ((b[at + 1].toInt() and 0x1F) shl 8) or (b[at + 2].toInt() and 0xFF)
        val payloadStart = b[at + 1].toInt() and 0x40 != 0
        val afc = (b[at + 3].toInt() shr 4) and 3
        if (afc == 0 || afc == 2) return // no payload
        var i = at + 4
        if (afc == 3) i += 1 + (b[i].toInt() and 0xFF) // adaptation field
        if (i >= at + 188) return
        val payload = b.copyOfRange(i, at + 188)
        when {
            pid == 0 && payloadStart -> pat(payload)
            pid == pmtPid && payloadStart -> pmt(payload)
            pid == videoPid -> {
                if (payloadStart) { finishPes(); inPes = true; pes.write(payload) }
                else if (inPes) pes.write(payload)
            }
            pid == audioPid -> {
                if (payloadStart) { finishAudio(); inApes = true; apes.write(payload) }
                else if (inApes) apes.write(payload)
            }
        }
    }

    private fun section(p: ByteArray): ByteArray? {
        val ptr = p.firstOrNull()?.toInt()?.and(0xFF) ?: return null
        if (p.size <= ptr + 3) return null
        val s = p.copyOfRange(ptr + 1, p.size)
        val len = ((s[1].toInt() and 0xF) shl 8) or (s[2].toInt() and 0xFF)
        return s.copyOfRange(0, minOf(s.size, 3 + len))
    }

    private fun pat(p: ByteArray) {
        val s = section(p) ?: return
        if (s.size < 12) return
        // Entries start after the 8-byte header, up to the 4-byte CRC.
        var i = 8
        while (i + 4 <= s.size - 4) {
            val program = ((s[i].toInt() and 0xFF) shl 8) or (s[i + 1].toInt() and 0xFF)
            val pid = ((s[i + 2].toInt() and 0x1F) shl 8) or (s[i + 3].toInt() and 0xFF)
            if (program != 0) { pmtPid = pid; return }
            i += 4
        }
    }

    private fun pmt(p: ByteArray) {
        val s = section(p) ?: return
        if (s.size < 16) return
        val programInfo = ((s[10].toInt() and 0xF) shl 8) or (s[11].toInt() and 0xFF)
        var i = 12 + programInfo
        val types = mutableListOf<Int>()
        while (i + 5 <= s.size - 4) {
            val type = s[i].toInt() and 0xFF
            val pid = ((s[i + 1].toInt() and 0x1F) shl 8) or (s[i + 2].toInt() and 0xFF)
            val infoLen = ((s[i + 3].toInt() and 0xF) shl 8) or (s[i + 4].toInt() and 0xFF)
            types += type
            when (type) {
                0x1B -> if (videoPid < 0) videoPid = pid
                0x0F, 0x03, 0x04 -> if (audioPid < 0) {
                    audioPid = pid
                    audioType = type
                }
                // HEVC video is reported, not decoded.
                0x24 -> if (videoPid < 0) unsupported = type
            }
            i += 5 + infoLen
        }
        streamTypes = types
    }

    private fun finishAudio() {
        if (!inApes) return
        inApes = false
        val pes = apes.toByteArray()
        apes.reset()
        if (pes.size <= 9 || !(pes[0] == 0.toByte() && pes[1] == 0.toByte() &&
                pes[2] == 1.toByte())
        ) return
        val headerLen = pes[8].toInt() and 0xFF
        val start = 9 + headerLen
        if (start >= pes.size) return
        onAudio?.invoke(audioType ?: return,
            pes.copyOfRange(start, pes.size), pts(pes, headerLen))
    }

    private fun pts(b: ByteArray, hdrLen: Int): Long? {
        if (b[7].toInt() and 0x80 == 0 || hdrLen < 5) return null
        fun u(i: Int) = b[9 + i].toLong() and 0xFF
        // PTS: 33 bits in 5 bytes with marker bits between groups.
        return ((u(0) shr 1) and 0x7) shl 30 or (u(1) shl 22) or
            ((u(2) shr 1) shl 15) or (u(3) shl 7) or (u(4) shr 1)
    }

    /**
     * Splits an Annex-B elementary stream into NAL units, with the
     * start codes and the zero bytes just before them stripped.
     */
    companion object {
        fun nals(es: ByteArray, from: Int = 0): List<ByteArray> {
            val nals = mutableListOf<ByteArray>()
            var start = -1
            var i = from
            while (i + 3 <= es.size) {
                if (es[i] == 0.toByte() && es[i + 1] == 0.toByte() && es[i + 2] == 1.toByte()) {
                    if (start >= 0) {
                        // Zero bytes before the 00 00 01 belong to the
                        // start code, not to the previous NAL.
                        var end = i
                        while (end > start && es[end - 1] == 0.toByte()) end--
                        if (end > start) nals += es.copyOfRange(start, end)
                    }
                    start = i + 3; i += 3
                } else i++
            }
            if (start in 0 until es.size) nals += es.copyOfRange(start, es.size)
            return nals
        }
    }

    private fun finishPes() {
        if (!inPes) return
        inPes = false
        val pes = pes.toByteArray()
        this.pes.reset()
        if (pes.size <= 9 || !(pes[0] == 0.toByte() && pes[1] == 0.toByte() && pes[2] == 1.toByte())) return
        val headerLen = pes[8].toInt() and 0xFF
        val esStart = 9 + headerLen
        if (esStart > pes.size) return
        val nals = nals(pes, esStart)
        if (nals.isNotEmpty()) onAccessUnit(nals, pts(pes, headerLen))
    }
}
