/*
 * Listens on the microphone for sound-encoded messages, decrypts them with a key derived from the
 * pairing key, turns the plaintext into credential JSON and passes it to WifiJoin.add. refresh
 * weighs link state, microphone permission, the network and the hold set by listenFor to decide
 * whether one background listener should run, and the synchronized start and stop create or
 * interrupt it. The listener converts MicHub chunks into floats, feeds them to one
 * SoundModem.Decoder, and sends each Heard to handle. handle either reports a test pattern or
 * tries each guessed reading until one opens. selfTest plays bytes through the speaker while that
 * same listener runs, so both paths end in handle.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.ToneGenerator
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Hears Wi-Fi credentials sent as sound, opens them with the pairing key and
 * hands the plaintext to [WifiJoin.add].
 *
 * Messages are accepted only when their timestamp is within ten minutes of
 * now, and the same message is not handled twice in a row ([lastAccepted]).
 *
 * [refresh] listens while the device is off Wi-Fi or on the fallback network,
 * or while a hold from [listenFor] is open.
 */
object SoundLink {

    private const val TAG = "BridavexLink"

    /**
     * User-facing text of the last outcome: an age refusal, the WifiJoin result, or a test report.
     */
    @Volatile var lastHeard: String? = null
        private set
    /**
     * Wall-clock milliseconds of the last accepted message or test pattern; an age refusal does
     * not update it.
     */
    @Volatile var heardAt = 0L
        private set

    /** Logs decoding detail and allows recording the capture. */
    @Volatile var debug = false

    /**
     * End of a hold that keeps listening even on Wi-Fi. Zero means no hold.
     */
    @Volatile private var untilMs = 0L

    /**
     * Whether to append the raw microphone input to `sound-debug.pcm` while
     * [debug] is on.
     */
    @Volatile private var capture = false

    /**
     * The live listener, or null; start and stop read and write it only while holding the object's
     * lock.
     */
    @Volatile private var thread: Thread? = null

    /** SSID and timestamp of the last accepted message, so one send is not handled twice. */
    private var lastAccepted = ""

    /**
     * Track whether this ear should be listening.
     *
     * @param ctx any context
     */
    fun refresh(ctx: Context) {
        val app = ctx.applicationContext
        val info = lanInfo(app)
        // A null lanInfo counts as off Wi-Fi, so listening is wanted there as long as the other
        // conditions hold.
        val privateNet = info != null && info.onWifi && !WifiJoin.onFallback(app)
        // Listen while off Wi-Fi (or on the fallback network), or while a hold is open.
        val wanted = LinkState.running && LinkState.micReady &&
            MicHub.permitted(app) &&
            (!privateNet || System.currentTimeMillis() < untilMs)
        // start returns early while a listener is alive, and stop with no thread does nothing, so
        // refresh can be called repeatedly.
        if (wanted) {
            start(app)
        } else {
            stop()
        }
    }

    /**
     * Keep listening for a while, even on Wi-Fi, then check again whether
     * listening is still wanted.
     *
     * @param ctx any context
     * @param seconds how long to hold listening open
     * @param debug whether to log decoding detail
     */
    fun listenFor(ctx: Context, seconds: Int, debug: Boolean = false) {
        // Overwritten on every call, so a later listenFor without debug turns logging off.
        this.debug = debug
        // For example, 60 seconds at now = 1,000,000 gives untilMs 1,060,000; the 1000L keeps the
        // product in Long.
        untilMs = System.currentTimeMillis() + seconds * 1000L
        refresh(ctx)
    }

    @Synchronized
    private fun start(ctx: Context) {
        if (thread?.isAlive == true) return
        val listener = Thread({
            // Every exit from the loop, including interruption, reaches the unsubscribe in
            // finally.
            val chunks = MicHub.subscribe(true)
            // One decoder serves the whole session, and its badLengths count accumulates across
            // chunks.
            val rx = SoundModem.Decoder(16000)
            var reported = 0
            Log.i(TAG, "sound: listening")
            try {
                while (!Thread.currentThread().isInterrupted) {
                    // The one-second timeout lets the loop recheck interruption when no audio
                    // arrives; an interrupt during poll throws and ends the loop.
                    val raw = chunks.poll(1, TimeUnit.SECONDS) ?: continue
                    // Each byte pair is one little-endian 16-bit sample scaled to about -1..1; for
                    // example, bytes 00 40 give 16384, which becomes 0.5. An odd trailing byte is
                    // dropped by the division.
                    val floats = FloatArray(raw.size / 2) {
                        ByteBuffer.wrap(raw)
                            .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) / 32768f
                    }
                    // Keep the raw capture for the self-test.
                    if (debug && capture) {
                        runCatching {
                            java.io.File(ctx.cacheDir, "sound-debug.pcm").appendBytes(raw)
                        }
                    }
                    val t0 = System.nanoTime()
                    // Taken before feed, so a change afterwards shows that the microphone dropped
                    // chunks while this chunk was being decoded.
                    val drops = MicHub.drops
                    for (heard in rx.feed(floats)) handle(ctx, heard)
                    val ms = (System.nanoTime() - t0) / 1_000_000
                    if (debug) {
                        // Only trouble gets logged, so a clean room stays quiet.
                        if (rx.badLengths != reported) {
                            reported = rx.badLengths
                            Log.i(TAG, "sound: a start signal with a bad length ($reported so far)")
                        }
                        if (ms > 30 || MicHub.drops != drops) {
                            Log.i(TAG, "sound: feed took $ms ms, backlog ${chunks.size}, mic drops ${MicHub.drops}")
                        }
                    }
                    // Once the hold expires, refresh may call stop, which interrupts this same
                    // thread; the loop condition or the next poll then ends it.
                    if (untilMs != 0L && System.currentTimeMillis() > untilMs) {
                        untilMs = 0L
                        refresh(ctx)
                    }
                }
            } catch (_: InterruptedException) {
                // Done listening.
            } finally {
                MicHub.unsubscribe(chunks)
                Log.i(TAG, "sound: stopped")
            }
        }, "bridavex-sound")
        // stop also takes the lock, so a listener that calls refresh straight away waits until
        // thread has been set.
        listener.start()
        thread = listener
    }

    @Synchronized
    fun stop() {
        thread?.interrupt()
        thread = null
    }

    private fun handle(ctx: Context, heard: SoundModem.Heard) {
        // A non-null result marks the bytes as the test pattern, and testHeard treats it as the
        // count of wrong nibbles.
        val testErrors = SoundModem.testErrors(heard.bytes)
        if (testErrors != null) {
            testHeard(heard, testErrors)
            return
        }
        val key = LinkState.key(ctx)
        if (debug) {
            val doubts = heard.doubts.map { it.doubt }
            Log.i(
                TAG,
                "sound: heard ${heard.bytes.size} bytes; nibbles doubt>0.3: " +
                    "${doubts.count { it > 0.30 }}, >0.6: ${doubts.count { it > 0.60 }}",
            )
        }
        // Try each possible reading until one opens with our key.
        var tried = 0
        // firstNotNullOfOrNull stops at the first reading whose GCM tag verifies, and tried
        // includes that successful one.
        val plain = heard.guesses().firstNotNullOfOrNull {
            tried++
            open(key, it)
        }
        if (plain == null) {
            Log.i(TAG, "sound: heard ${heard.bytes.size} bytes that don't open with our key ($tried tries)")
            return
        }
        if (tried > 1) Log.i(TAG, "sound: opened after fixing the reading ($tried tries)")
        val cred = parse(plain) ?: return
        // optLong gives 0 when ts is absent, which makes age enormous and leads to a refusal.
        val age = System.currentTimeMillis() - cred.optLong("ts")
        // Ten minutes is 600,000 ms; for example, a stamp eleven minutes in the future gives age
        // -660,000, whose absolute value exceeds the limit.
        if (Math.abs(age) > 10 * 60_000L) {
            // More than ten minutes off, either way, is refused.
            lastHeard = "Refused: that message is too old."
            return
        }
        // SSID concatenated with the timestamp. It is compared only with the most recent
        // acceptance, so a repeated send is dropped while an older one can pass again.
        val stamp = cred.optString("ssid") + cred.optLong("ts")
        if (stamp == lastAccepted) return
        lastAccepted = stamp

        heardAt = System.currentTimeMillis()
        chime()
        // WifiJoin.add takes the JSON as a string; its result supplies the text shown to the user
        // and the ok flag logged below.
        val result = WifiJoin.add(ctx, cred.toString())
        lastHeard = result.text
        Journal.add(ctx, "network", "Got “${cred.optString("ssid")}” from your iPhone by sound", null)
        Log.i(TAG, "sound: Wi-Fi received (${if (!result.json.optBoolean("ok")) "not ok" else "ok"})")
    }

    /**
     * Report a test pattern against what was sent. `lastHeard` says whether
     * it would have decoded; the log lists the nibbles read wrong, with their
     * doubt and their rank among all nibbles by doubt.
     */
    private fun testHeard(heard: SoundModem.Heard, wrong: Int) {
        val pattern = SoundModem.TEST_PATTERN
        // The 4096 cap bounds how many readings are compared when nibbles are wrong.
        val decodes = wrong == 0 || heard.guesses().take(4096).any { it.contentEquals(pattern) }
        // Sorted most doubtful first, so rank 0 is the nibble the decoder trusted least.
        val ranked = heard.doubts.sortedByDescending { it.doubt }
        val report = heard.doubts.filter {
            // For example, expected 0x3A and heard 0x7A give diff 0x40, which is flagged for
            // nibble 1 (the high half) only.
            val diff = (pattern[it.index].toInt() xor heard.bytes[it.index].toInt()) and 0xFF
            val mask = if (it.nibble == 0) 0x0F else 0xF0
            // Infix and binds tighter than !=, so the masked difference is what gets compared with
            // zero.
            diff and mask != 0
        }.joinToString {
            "b${it.index}n${it.nibble} doubt ${"%.2f".format(it.doubt)} " +
                "rank ${ranked.indexOf(it)} alt-ok ${it.alt == (if (it.nibble == 0) pattern[it.index].toInt() and 0x0F else pattern[it.index].toInt() and 0xFF ushr 4)}"
        }
        Log.i(
            TAG,
            "sound: test pattern, $wrong of ${pattern.size * 2} nibbles wrong, " +
                (if (decodes) "readable" else "NOT readable") + ". $report",
        )
        heardAt = System.currentTimeMillis()
        lastHeard = when {
            wrong == 0 -> "Test sound: heard perfectly."
            decodes -> "Test sound: heard, with $wrong small slips it could fix."
            else -> "Test sound: heard, but with $wrong slips — too many. " +
                "Hold the iPhone closer or turn the volume up."
        }
        if (decodes) chime()
    }

    /**
     * Play `data` through the speaker while listening, optionally keeping
     * what the microphone recorded.
     *
     * @param ctx any context
     * @param data payload to play
     * @param keep whether to record the microphone input to `sound-debug.pcm`
     */
    fun selfTest(ctx: Context, data: ByteArray, keep: Boolean = false) {
        // A previous recording would mix with this run's.
        java.io.File(ctx.cacheDir, "sound-debug.pcm").delete()
        // Set before listening starts, so the first chunks of the run are recorded too.
        capture = keep
        // Keep listening well past the playback, or the tail is missed.
        listenFor(ctx, 60, debug = true)
        Thread({
            // This delay gives the listener that listenFor starts time to subscribe before
            // playback begins.
            Thread.sleep(1500)
            val samples = SoundModem.encode(data, 48000)
            // Floats are scaled to 16-bit; for example, 0.5 becomes 16383.
            val shorts = ShortArray(samples.size) { (samples[it] * 32767).toInt().toShort() }
            // Static mode needs the whole clip in one buffer, sized in bytes as two per sample.
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(48000)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(shorts.size * 2)
                .build()

            // Raise the volume for this test only, then put it back.
            val audio = ctx.getSystemService(AudioManager::class.java)
            // Saved so the user's volume can be restored after playback.
            val before = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Wrapped so a refused volume change does not stop the test.
            runCatching {
                audio.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2 / 3,
                    0,
                )
            }

            // In static mode the data must be written before play.
            track.write(shorts, 0, shorts.size)
            track.play()
            // Clip length plus a 500 ms margin; for example, 96,000 samples give 2000 + 500 = 2500
            // ms.
            Thread.sleep(shorts.size * 1000L / 48000 + 500)
            track.release()

            runCatching { audio.setStreamVolume(AudioManager.STREAM_MUSIC, before, 0) }
            // One more second lets the microphone record the tail before capture is switched off.
            Thread.sleep(1000)
            capture = false
            Log.i(TAG, "sound: self-test played ${data.size} bytes: " +
                data.joinToString("") { "%02x".format(it) })
        }, "bridavex-sound-test").start()
    }

    private fun chime() {
        runCatching {
            // Release runs on its own thread after 600 ms, longer than the 400 ms tone, so the
            // tone is not cut off and the caller does not block.
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
            tone.startTone(ToneGenerator.TONE_PROP_ACK, 400)
            Thread {
                Thread.sleep(600)
                tone.release()
            }.start()
        }
    }

    /** AAD binding a sound payload to this channel. */
    const val AAD = "defender-sound-v1"

    /**
     * Open a received payload with the pairing key.
     *
     * @param pairingKey the pairing key
     * @param data the payload an ear heard
     * @return the plaintext, or `null`
     */
    fun open(pairingKey: String, data: ByteArray): ByteArray? {
        // The layout is a 12-byte GCM nonce followed by ciphertext ending in the 128-bit tag;
        // anything under 36 bytes is rejected before any crypto runs.
        if (data.size < 12 + 24) return null
        return runCatching {
            // The AES-256 key is the SHA-256 of the prefixed pairing key, so the sender must
            // derive it the same way.
            val keyBytes = MessageDigest.getInstance("SHA-256")
                .digest(("defender-wifi:$pairingKey").toByteArray())
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(keyBytes, "AES"),
                GCMParameterSpec(128, data, 0, 12),
            )
            // The AAD must match the sender's, or the tag check fails.
            cipher.updateAAD(AAD.toByteArray())
            // A failed tag or any other exception turns into null through getOrNull.
            cipher.doFinal(data, 12, data.size - 12)
        }.getOrNull()
    }

    /**
     * Parse a decrypted payload into credentials JSON.
     *
     * @param p bytes to parse
     * @return credentials JSON, or `null`
     */
    fun parse(p: ByteArray): JSONObject? = runCatching {
        // The plaintext is a version byte equal to 1, a flags byte, four big-endian Unix seconds,
        // then the SSID and the password, each preceded by a one-byte length.
        if (p[0].toInt() != 1) return null
        val flags = p[1].toInt()
        // For example, bytes 00 00 01 00 give 256 seconds; the mask keeps values above 2^31
        // positive.
        val ts = ByteBuffer.wrap(p, 2, 4).int.toLong().and(0xFFFFFFFFL)
        var off = 6
        // Lengths run from 0 to 255; a length past the end of the buffer throws, and runCatching
        // turns that into null.
        val ssidLen = p[off++].toInt() and 0xFF
        val ssid = String(p, off, ssidLen)
        off += ssidLen
        val passLen = p[off++].toInt() and 0xFF
        val pass = String(p, off, passLen)
        JSONObject()
            .put("ssid", ssid)
            .put("password", pass)
            .put("security", when ((flags shr 2) and 3) {
                1 -> "WPA3"
                2 -> "nopass"
                else -> "WPA"
            })
            .put("hidden", flags and 1 != 0)
            .put("fallback", flags and 2 != 0)
            .put("ts", ts * 1000)
    }.getOrNull()
}
