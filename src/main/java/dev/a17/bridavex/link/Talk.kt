package dev.a17.bridavex.link

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import org.json.JSONObject

/**
 * Talkback: plays 16 kHz mono 16-bit PCM chunks through an AudioTrack
 * and keeps [MicHub] muted until the queued audio has played.
 */
object Talk {
    private const val IDLE_MS = 3000L
    private const val RATE = 16000
    private var track: AudioTrack? = null
    private var written = 0L
    private var started = 0L
    private var savedVolume = -1
    private var next = 0
    private var sid = ""
    private var ended = ""
    @Volatile private var lastAt = 0L

    @Synchronized
    fun chunk(
        ctx: Context,
        id: String,
        seq: Int,
        end: Boolean,
        pcm: ByteArray,
        volume: Int? = null,
    ): Report {
        if (id.isEmpty()) return Report("Missing talk id.", JSONObject().put("ok", false))
        // Late chunks for a talk already ended are acknowledged
        // without reopening the speaker.
        if (id == ended) return ok()
        val now = System.currentTimeMillis()
        if (id != sid || track == null) {
            finish(ctx)
            begin(ctx, id)
        }
        volume?.let { setVolume(ctx, it) }
        // Duplicates and retransmits were already played.
        if (seq < next) return ok()
        next = seq + 1
        lastAt = now
        val t = track
        if (t == null) return Report("Defender's speaker isn't available.", JSONObject().put("ok", false))
        val usable = pcm.size - pcm.size % 2
        if (usable > 0) {
            t.write(pcm, 0, usable)
            written += usable / 2
        }
        // Mute the mic until the audio already queued has played,
        // plus a 500 ms margin.
        val queuedMs = (written + RATE / 5 - t.playbackHeadPosition).coerceAtLeast(0) * 1000 / RATE
        MicHub.mutedUntil = maxOf(MicHub.mutedUntil, now + queuedMs + 500)
        if (end) {
            // Close once the queued audio has drained, outside the
            // lock; a newer talk is left running.
            val drainAt = now + queuedMs + 200
            Thread({
                runCatching { Thread.sleep(drainAt - System.currentTimeMillis()) }
                synchronized(this) { if (sid == id) finish(ctx) }
            }, "bridavex-talk-end").start()
        }
        return ok()
    }

    // Sets the media stream to a percentage (5..100) of its maximum.
    private var volume = -1
    private fun setVolume(ctx: Context, percent: Int) {
        val p = percent.coerceIn(5, 100)
        if (p == volume) return
        volume = p
        val am = ctx.getSystemService(AudioManager::class.java)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        runCatching {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, maxOf(1, (max * p + 50) / 100), 0)
        }
    }

    private fun ok() = Report("", JSONObject().put("ok", true))

    private fun begin(ctx: Context, id: String) {
        sid = id
        next = 0
        written = 0
        started = System.currentTimeMillis()
        lastAt = started
        val am = ctx.getSystemService(AudioManager::class.java)
        savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Talk starts at 85% of the media volume.
        setVolume(ctx, 85)
        val minBuf = AudioTrack.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // Speech on the media usage, with at least ~2 s of buffer.
        val result = runCatching {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build())
                .setBufferSizeInBytes(maxOf(minBuf, 64000)) // ~2 s floor
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        }
        result.exceptionOrNull()?.let {
            android.util.Log.w("BridavexLink", "talk: no speaker (${it.javaClass.simpleName})")
        }
        track = result.getOrNull()?.also {
            // On API 31+ playback starts once 200 ms are queued.
            if (Build.VERSION.SDK_INT >= 31) {
                runCatching { it.setStartThresholdInFrames(RATE / 5) } // ~200 ms
            }
            // 200 ms of silence primes the track before playback starts.
            it.write(ByteArray(RATE / 5 * 2), 0, RATE / 5 * 2)
            it.play()
        }
        android.util.Log.i("BridavexLink", "talk: started")
        // Idle watchdog: ends a talk that gets no chunks for IDLE_MS.
        Thread({
            while (true) {
                runCatching { Thread.sleep(500) }
                synchronized(this) {
                    if (sid != id || track == null) return@Thread
                    if (System.currentTimeMillis() - lastAt > IDLE_MS) {
                        finish(ctx)
                        return@Thread
                    }
                }
            }
        }, "bridavex-talk-idle").apply { isDaemon = true }.start()
    }

    private fun finish(ctx: Context) {
        if (savedVolume >= 0) {
            runCatching {
                ctx.getSystemService(AudioManager::class.java)
                    .setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
            }
        }
        savedVolume = -1
        volume = -1
        val t = track ?: return
        track = null
        runCatching { t.stop() }
        runCatching { t.release() }
        val seconds = written / RATE
        android.util.Log.i("BridavexLink", "talk: ended after ${seconds}s")
        if (seconds >= 1) {
            Journal.add(ctx, "talk", "🗣 You spoke through Defender", "$seconds s")
        }
        ended = sid
        sid = ""
    }

}
