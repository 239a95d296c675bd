/*
 * Encodes and decodes TLV8 payloads for the HAP audio and video streaming characteristics.
 * Incoming writes go through decode(), which returns a flat list of Item values; first() picks one
 * by type, and Item's accessors unpack little-endian numbers, text or nested TLV. endpoints() and
 * selected() walk these nested lists into Endpoints and Selected, filling in defaults for absent
 * fields. Outgoing payloads are built with the chainable Writer: bytes() splits values into
 * 255-byte fragments and list() inserts type-0 separators, so the builder functions only nest
 * Writers and end with build().
 */
package dev.a17.bridavex.link

import java.io.ByteArrayOutputStream
import java.net.Inet6Address
import java.net.InetAddress

/**
 * TLV8 de los servicios de audio/vídeo HAP: decodificar lo que escribe el controlador en los
 * control points y codificar lo que el accesorio lee (y lo que se notifica). Formato TLV8:
 * `type(1) | length(1) | value`; un valor de más de 255 bytes se parte en varios TLVs
 * consecutivos del mismo tipo; un TLV de tipo 0 con length 0 separa una lista de TLVs del mismo
 * tipo (p. ej. la lista de resoluciones). Números multibyte en little-endian.
 */
object HapTlv {
    /**
     * Masks each byte before shifting so it isn't sign-extended, and reads only as many bytes as
     * exist. For example, [0x34, 0x12] with count 4 gives 0x1234, and an empty array gives 0.
     */
    private fun readLittleEndian(bytes: ByteArray, count: Int): Long {
        var result = 0L
        for (i in 0 until minOf(count, bytes.size)) result = result or ((bytes[i].toLong() and 0xFF) shl (8 * i))
        return result
    }

    /**
     * The accessors never fail on short values: u8() of an empty value is 0, and u16()/u32() treat
     * missing high bytes as zero. f32() reinterprets the same four bytes as IEEE-754 float bits.
     */
    class Item(val type: Int, val value: ByteArray) {
        fun u8(): Int = if (value.isEmpty()) 0 else value[0].toInt() and 0xFF
        fun u16(): Int = readLittleEndian(value, 2).toInt()
        fun u32(): Long = readLittleEndian(value, 4)
        fun f32(): Float = Float.fromBits(readLittleEndian(value, 4).toInt())
        fun text(): String = String(value, Charsets.UTF_8)
        fun tlv(): List<Item> = decode(value)
    }

    fun decode(bytes: ByteArray): List<Item> {
        val items = mutableListOf<Item>()
        var offset = 0
        var previousType = -1
        // A header needs two bytes, and a TLV whose declared length runs past the end stops the
        // loop. The items parsed so far are returned without any error, so truncated input yields
        // a shorter list.
        while (offset + 2 <= bytes.size) {
            val type = bytes[offset].toInt() and 0xFF
            val length = bytes[offset + 1].toInt() and 0xFF
            if (offset + 2 + length > bytes.size) break
            val value = bytes.copyOfRange(offset + 2, offset + 2 + length)
            when {
                // Fragmentación: mismo tipo que el anterior concatena (vale tanto para valores
                // largos partidos a 255 como para listas de TLVs del mismo tipo).
                type == previousType && items.isNotEmpty() -> items[items.size - 1] = Item(type, items.last().value + value)
                // El separador (type 0) se omite, pero rompe la continuidad de fragmentos.
                type != 0 -> items += Item(type, value)
            }
            // Resetting on a separator keeps list entries apart. 03 01 05 00 00 03 01 06 yields
            // two type-3 items, whereas 03 01 05 03 01 06 yields one item with value 05 06.
            previousType = if (type == 0) -1 else type
            offset += 2 + length
        }
        return items
    }

    /**
     * Returns only the earliest match; fragments of the same type were already merged into one
     * item by decode().
     */
    fun first(items: List<Item>, type: Int): Item? = items.firstOrNull { it.type == type }

    object Command {
        const val END = 0
        const val START = 1
        const val SUSPEND = 2
        const val RESUME = 3
        const val RECONFIGURE = 4
    }

    // --- SupportedVideoStreamConfiguration -------------------------------------------------

    /**
     * @param resolutions lista de (ancho, alto, fps) que se anuncia al controller.
     */
    fun supportedVideo(resolutions: List<Triple<Int, Int, Int>>): ByteArray {
        // Attribute types 1 and 2 are each a three-entry list of the one-byte values 0, 1 and 2,
        // separated by type-0 markers; type 3 is a single 0.
        val attributes = Writer()
            .list(1, listOf(byteArrayOf(0), byteArrayOf(1), byteArrayOf(2)))
            .list(2, listOf(byteArrayOf(0), byteArrayOf(1), byteArrayOf(2)))
            .u8(3, 0)
        // Each resolution becomes its own parameter block. For example, (1920, 1080, 30) encodes
        // as 01 02 80 07 02 02 38 04 03 01 1E.
        val params = resolutions.map { (w, h, fps) -> Writer().u16(1, w).u16(2, h).u8(3, fps).build() }
        val codec = Writer().u8(1, 0)
            .tlv(2, attributes)
            .list(3, params)
        // The codec block carries type 1 = 0, the attributes and the separated parameter list, and
        // is wrapped once more under type 1.
        return Writer().tlv(1, codec).build()
    }

    /**
     * SupportedAudioStreamConfiguration: un codec (tipo 3) con sus parámetros (un canal,
     * bitrate 0 y sample rate code 1), seguido de ComfortNoise = 0.
     */
    fun supportedAudio(): ByteArray {
        val codec = Writer()
            .u8(1, 3)                                           // AudioCodecType
            .tlv(2, Writer()
                .u8(1, 1)                                       // Channels 1
                .u8(2, 0)                                       // BitratePreference
                .u8(3, 1)                                       // sample rate code 1 (16 kHz)
            )
            .build()
        // The list holds a single codec, so list() writes no separator here.
        return Writer().list(1, listOf(codec)).u8(2, 0).build() // + ComfortNoiseSupport = no
    }

    fun supportedRtp(): ByteArray {
        // Tipo 2: suite SRTP 0.
        return Writer().u8(2, 0).build()
    }

    /**
     * u8() keeps only the low byte of status.
     */
    fun streamingStatus(status: Int): ByteArray = Writer().u8(1, status).build()

    // --- SetupEndpoints (petición) ----------------------------------------------------------

    class SrtpParams(val suite: Int, val key: ByteArray, val salt: ByteArray)

    class Endpoints(
        val sessionId: ByteArray,
        val ipv6: Boolean,
        val address: String,
        val videoPort: Int,
        val audioPort: Int,
        val video: SrtpParams?,
        val audio: SrtpParams?,
    )

    /**
     * Missing inner fields fall back to suite 0 and empty key and salt, so a present type-4 or
     * type-5 TLV always yields a non-null SrtpParams.
     */
    private fun srtp(item: Item?): SrtpParams? {
        if (item == null) return null
        val inner = item.tlv()
        return SrtpParams(
            suite = first(inner, 1)?.u8() ?: 0,
            key = first(inner, 2)?.value ?: ByteArray(0),
            salt = first(inner, 3)?.value ?: ByteArray(0),
        )
    }

    /**
     * Returns null if the session id (type 1), the address block (type 3) or the address text
     * inside it is missing. ipv6 is true only when sub-type 1 equals exactly 1, ports default to
     * 0, and the video/audio SRTP from types 4 and 5 stay null when absent.
     */
    fun endpoints(bytes: ByteArray): Endpoints? {
        val top = decode(bytes)
        val sessionId = first(top, 1)?.value ?: return null
        val control = first(top, 3)?.tlv() ?: return null
        return Endpoints(
            sessionId = sessionId,
            ipv6 = first(control, 1)?.u8() == 1,
            address = first(control, 2)?.text() ?: return null,
            videoPort = first(control, 3)?.u16() ?: 0,
            audioPort = first(control, 4)?.u16() ?: 0,
            video = srtp(first(top, 4)),
            audio = srtp(first(top, 5)),
        )
    }

    // --- SetupEndpoints (respuesta) ---------------------------------------------------------

    private fun srtpTlv(p: SrtpParams): Writer =
        Writer().u8(1, p.suite).bytes(2, p.key).bytes(3, p.salt)

    fun endpointsAnswer(
        sessionId: ByteArray,
        status: Int,
        ip: InetAddress?,
        videoPort: Int,
        audioPort: Int,
        video: SrtpParams?,
        audio: SrtpParams?,
        videoSsrc: Long,
        audioSsrc: Long,
    ): ByteArray {
        // The session id and status are always written; the address, SRTP and SSRC fields follow
        // only when status is 0 and an address is given.
        val out = Writer().bytes(1, sessionId).u8(2, status)
        if (status == 0 && ip != null) {
            // Inet6Address.hostAddress can end with a "%scope" suffix, which is cut off so only
            // the address text is sent; the version flag is 1 for IPv6 and 0 otherwise.
            out.tlv(3, Writer()
                .u8(1, if (ip is Inet6Address) 1 else 0)
                .bytes(2, ip.hostAddress.substringBefore('%').toByteArray(Charsets.UTF_8))
                .u16(3, videoPort)
                .u16(4, audioPort))
            if (video != null) out.tlv(4, srtpTlv(video))
            if (audio != null) out.tlv(5, srtpTlv(audio))
            // 6 = SSRC de vídeo, 7 = SSRC de audio.
            out.u32(6, videoSsrc).u32(7, audioSsrc)
        }
        return out.build()
    }

    // --- SelectedRTPStreamConfiguration -----------------------------------------------------

    class SelectedAudio(
        val codec: Int,          // -1 si no vino
        val channels: Int,
        val sampleRate: Int,     // Hz derivado del código de sample rate (16000 si no vino)
        val packetMs: Int,       // ptime de los RTP (20 si no vino)
        val payloadType: Int,
        val ssrc: Long,
        val maxKbps: Int,
        val rtcpInterval: Float,
    )

    class Selected(
        val sessionId: ByteArray,
        val command: Int,
        val width: Int,
        val height: Int,
        val fps: Int,
        val payloadType: Int,
        val ssrc: Long,
        val maxKbps: Int,
        val rtcpInterval: Float,
        val mtu: Int,
        val audio: SelectedAudio? = null,
    )

    /**
     * Código de sample rate de los parámetros de audio: 0 = 8 kHz, 2 = 24 kHz, el resto 16 kHz.
     */
    private fun sampleRateHz(code: Int): Int = when (code) {
        /**
         * Code 1 and every unknown code map to 16000, so only 0 and 2 change the rate.
         */
        0 -> 8000
        1 -> 16000
        2 -> 24000
        else -> 16000
    }

    /**
     * Only the session block (type 1) with its id and command is required, and it returns null
     * without them. The video (type 2) and audio (type 3) blocks are optional, and each missing
     * field falls back to a fixed default.
     */
    fun selected(bytes: ByteArray): Selected? {
        val top = decode(bytes)
        val session = first(top, 1)?.tlv() ?: return null
        val video = first(top, 2)?.tlv()
        val videoAttrs = video?.let { first(it, 3)?.tlv() }
        val videoParams = video?.let { first(it, 4)?.tlv() }
        // Audio seleccionado opcional: sub-TLV 3 > 1 (codec) + 2 (parámetros) + 3 (parámetros
        // RTP). Ausente → audio desactivado.
        val audioTop = first(top, 3)?.tlv()
        // Video defaults: size and fps 0, payload type 99, SSRC and bitrate 0, RTCP interval 0.5.
        // MTU becomes 1378 both when it is absent and when the controller sends 0.
        return Selected(
            sessionId = first(session, 1)?.value ?: return null,
            command = first(session, 2)?.u8() ?: return null,
            width = videoAttrs?.let { first(it, 1) }?.u16() ?: 0,
            height = videoAttrs?.let { first(it, 2) }?.u16() ?: 0,
            fps = videoAttrs?.let { first(it, 3) }?.u8() ?: 0,
            payloadType = videoParams?.let { first(it, 1) }?.u8() ?: 99,
            ssrc = videoParams?.let { first(it, 2) }?.u32() ?: 0,
            maxKbps = videoParams?.let { first(it, 3) }?.u16() ?: 0,
            rtcpInterval = videoParams?.let { first(it, 4) }?.f32() ?: 0.5f,
            mtu = videoParams?.let { first(it, 5) }?.u16()?.takeIf { it > 0 } ?: 1378,
            audio = audioTop?.let { ac ->
                val audioParams = first(ac, 2)?.tlv()
                val audioRtp = first(ac, 3)?.tlv()
                // Audio defaults: codec -1, one channel, 16000 Hz, 20 ms packets (also used when 0
                // is sent), payload type 110, RTCP interval 0.5.
                SelectedAudio(
                    codec = first(ac, 1)?.u8() ?: -1,
                    channels = audioParams?.let { first(it, 1) }?.u8() ?: 1,
                    sampleRate = audioParams?.let { first(it, 3) }?.u8()
                        ?.let { sampleRateHz(it) } ?: 16000,
                    packetMs = audioParams?.let { first(it, 4) }?.u8()?.takeIf { it > 0 } ?: 20,
                    payloadType = audioRtp?.let { first(it, 1) }?.u8() ?: 110,
                    ssrc = audioRtp?.let { first(it, 2) }?.u32() ?: 0,
                    maxKbps = audioRtp?.let { first(it, 3) }?.u16() ?: 0,
                    rtcpInterval = audioRtp?.let { first(it, 4) }?.f32() ?: 0.5f,
                )
            },
        )
    }

    /**
     * Codificador TLV8: escribe tipo+longitud+valor, partiendo en trozos de 255 y admitiendo el
     * separador de lista (tipo 0); decode() lo ignora al leer.
     */
    class Writer {
        /**
         * All writes append to this one buffer. build() copies its current contents, so tlv()
         * embeds a nested Writer as it stands at that call, and later writes to it are not
         * included.
         */
        private val out = ByteArrayOutputStream()

        fun bytes(type: Int, v: ByteArray): Writer {
            // An empty value still emits its type with length 0, so the field's presence is kept
            // on the wire.
            if (v.isEmpty()) { out.write(type); out.write(0); return this }
            var i = 0
            while (i < v.size) {
                // A 300-byte value becomes type,255,… then type,45,…; decode() joins these back
                // together because the types are consecutive and equal.
                val n = minOf(255, v.size - i)
                out.write(type); out.write(n); out.write(v, i, n); i += n
            }
            return this
        }

        /**
         * u8 keeps the low 8 bits and u16 the low 16 bits, low byte first; u32 writes the low four
         * bytes of the Long, least significant first.
         */
        fun u8(type: Int, v: Int): Writer = bytes(type, byteArrayOf(v.toByte()))
        fun u16(type: Int, v: Int): Writer = bytes(type, byteArrayOf(v.toByte(), (v shr 8).toByte()))
        fun u32(type: Int, v: Long): Writer = bytes(type, ByteArray(4) { (v shr (8 * it)).toByte() })
        fun tlv(type: Int, w: Writer): Writer = bytes(type, w.build())

        /** Lista de TLVs del mismo tipo: separador tipo 0 entre ellos. */
        fun list(type: Int, values: List<ByteArray>): Writer {
            // The 00 00 separator goes only between entries, so an empty list writes nothing and a
            // single entry has no separator.
            values.forEachIndexed { index, v ->
                if (index > 0) { out.write(0); out.write(0) }
                bytes(type, v)
            }
            return this
        }

        fun build(): ByteArray = out.toByteArray()
    }
}
