/*
 * Encrypts and authenticates outgoing RTP and RTCP packets. The constructor derives six session
 * keys. Each protect call builds a counter-mode IV from a salt, the SSRC and a packet index,
 * encrypts everything after the clear header and appends a truncated HMAC-SHA1 tag. RTP keeps a
 * rollover counter across calls and RTCP keeps its own index, so packets must be passed in sending
 * order.
 */
package dev.a17.bridavex.link

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * SRTP + SRTCP protection with the crypto-suite AES_CM_128_HMAC_SHA1_80
 * (RFC 3711). Pure JCA (javax.crypto).
 *  • KDF labels 0x00 RTP enc, 0x01 RTP auth, 0x02 RTP salt, 0x03..0x05 the
 *        same for RTCP;
 *  • IV = salt ⊕ (SSRC at bytes 4..7) ⊕ (index at bytes 8..13), then
 *        IV[14..15]=0;
 *  • keystream = AES-CTR, XOR plaintext;
 *  • RTP tag = HMAC-SHA1(M || ROC) truncated to 10 bytes appended;
 *  • roc advances when SEQ < last SEQ and last SEQ − SEQ > 0x8000;
 *  • SRTCP: trailer = (E,index31) ‖ HMAC(M ‖ E‖index) 10B.
 *
 * Only the sending side is implemented.
 */
class Srtp(masterKey: ByteArray, masterSalt: ByteArray) {
    /**
     * Session keys are derived once from the master key and salt: 16-byte AES keys, 20-byte HMAC
     * keys and 14-byte salts, one set for RTP and one for RTCP.
     */
    val rtpKey = derive(masterKey, masterSalt, 0x00, 16)
    val rtpAuth = derive(masterKey, masterSalt, 0x01, 20)
    val rtpSalt = derive(masterKey, masterSalt, 0x02, 14)
    private val rtcpKey = derive(masterKey, masterSalt, 0x03, 16)
    private val rtcpAuth = derive(masterKey, masterSalt, 0x04, 20)
    private val rtcpSalt = derive(masterKey, masterSalt, 0x05, 14)

    private var roc = 0L
    /**
     * -1 means no packet has been seen yet, so the first packet can never advance the rollover
     * counter.
     */
    private var lastSeq = -1

    /**
     * Incremented before each RTCP packet, so the first packet carries index 1.
     */
    private var rtcpIndex = 0L

    @Synchronized
    fun protectRtp(p: ByteArray): ByteArray {
        // ROC advances when the sequence number wraps: it drops by more than
        // half of the 16-bit range compared with the previous packet.
        val seq = ((p[2].toInt() and 0xFF) shl 8) or (p[3].toInt() and 0xFF)
        val prev = lastSeq
        // A previous value of 65535 followed by 2 is a drop of 65533, which is above 0x8000, so
        // ROC grows. A previous value of 100 followed by 90 drops only 10 and counts as
        // reordering, not a wrap.
        if (prev >= 0 && seq < prev && (prev - seq) > 0x8000) {
            roc = (roc + 1) and 0xFFFFFFFFL
        }
        lastSeq = seq
        val ssrc = u32(p, 8)
        // The 48-bit index puts ROC above the 16-bit sequence number, so ROC 1 with seq 5 gives
        // 0x10005.
        val index = (roc shl 16) or seq.toLong()

        val out = ByteArray(p.size + TAG)
        System.arraycopy(p, 0, out, 0, 12) // header stays clear
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(rtpKey, "AES"), IvParameterSpec(iv(rtpSalt, ssrc, index)))
        aes.doFinal(p, 12, p.size - 12, out, 12)

        // The HMAC covers the whole protected packet (clear header and
        // encrypted payload), then ROC.
        mac.init(SecretKeySpec(rtpAuth, "HmacSHA1"))
        mac.update(out, 0, p.size)
        mac.update(
            byteArrayOf(
                (roc shr 24).toByte(),
                (roc shr 16).toByte(),
                (roc shr 8).toByte(),
                roc.toByte(),
            ),
        )
        // Only the first 10 of the 20 HMAC bytes are kept, placed right after the encrypted
        // payload.
        System.arraycopy(mac.doFinal(), 0, out, p.size, TAG)
        return out
    }

    /**
     * SRTCP: everything after the 8-byte header (4 header bytes + 4
     * sender-SSRC bytes) is encrypted, then (E=1 ‖ index31) ‖ MAC(M ‖ E‖index)
     * 10B is appended. The index grows by one per packet.
     */
    @Synchronized
    fun protectRtcp(p: ByteArray): ByteArray {
        // The 31-bit mask leaves the top bit free for the E flag, and after 0x7FFFFFFF the index
        // wraps to 0.
        rtcpIndex = (rtcpIndex + 1) and 0x7FFFFFFFL
        val ssrc = u32(p, 4)
        val out = ByteArray(p.size + 14) // 4-byte E‖index + 10-byte tag
        System.arraycopy(p, 0, out, 0, 8) // header stays clear
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(rtcpKey, "AES"), IvParameterSpec(iv(rtcpSalt, ssrc, rtcpIndex)))
        aes.doFinal(p, 8, p.size - 8, out, 8)
        RtpH264.put32(out, p.size, 0x80000000L or rtcpIndex) // E=1
        mac.init(SecretKeySpec(rtcpAuth, "HmacSHA1"))
        // The tag covers the clear header, the ciphertext and the E‖index word, which are all the
        // bytes before p.size + 4.
        mac.update(out, 0, p.size + 4)
        System.arraycopy(mac.doFinal(), 0, out, p.size + 4, TAG)
        return out
    }

    companion object {
        const val TAG = 10

        private fun u32(p: ByteArray, at: Int): Long =
            (((p[at].toLong() and 0xFF) shl 24) or ((p[at + 1].toLong() and 0xFF) shl 16) or
                ((p[at + 2].toLong() and 0xFF) shl 8) or (p[at + 3].toLong() and 0xFF))

        /** AES-CM IV = (salt ⊕ (SSRC<<64)) ⊕ (index<<16); SSRC at 4..7, index 48-bit at 8..13. */
        fun iv(salt: ByteArray, ssrc: Long, index: Long): ByteArray {
            val iv = ByteArray(16)
            System.arraycopy(salt, 0, iv, 0, 14)
            // SSRC bytes are XORed big-endian into IV bytes 4..7 and the low 48 index bits into
            // bytes 8..13. Bytes 14 and 15 stay zero because only 14 salt bytes are copied.
            for (i in 0..3) iv[4 + i] = (iv[4 + i].toInt() xor ((ssrc shr (24 - 8 * i)).toInt() and 0xFF)).toByte()
            for (i in 0..5) iv[8 + i] =
                (iv[8 + i].toInt() xor ((index shr (40 - 8 * i)).toInt() and 0xFF)).toByte()
            return iv // IV[14..15] = 0
        }

        /** Key derivation: AES-CM(master_key, (master_salt ⊕ label<<48) ‖ 0). */
        fun derive(masterKey: ByteArray, masterSalt: ByteArray, label: Int, length: Int): ByteArray {
            val x = ByteArray(16)
            System.arraycopy(masterSalt, 0, x, 0, 14)
            x[7] = (x[7].toInt() xor label).toByte() // label at key_id bits 48..55
            val d = Cipher.getInstance("AES/CTR/NoPadding")
            d.init(Cipher.ENCRYPT_MODE, SecretKeySpec(masterKey, "AES"), IvParameterSpec(x))
            // Encrypting `length` zero bytes returns the raw keystream itself, which becomes the
            // derived key. A 20-byte output spans two counter blocks.
            return d.doFinal(ByteArray(length))
        }
    }

    /**
     * Both protect methods share these and re-initialise them on every call. The synchronized
     * methods keep two threads from using them at once.
     */
    private val aes = Cipher.getInstance("AES/CTR/NoPadding")
    private val mac = Mac.getInstance("HmacSHA1")
}
