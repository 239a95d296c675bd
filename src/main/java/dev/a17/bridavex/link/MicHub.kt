/*
 * Shares one microphone among every listener (noise watch, smoke alarm, sound link, recordings):
 * one reader thread takes 16 kHz mono 16-bit little-endian PCM in 80 ms buffers (1280 samples, so
 * 125 buffers are 10 s) and hands each one to every subscriber's queue. The reader starts
 * with the first subscriber and stops after the last unsubscribes. While Talk plays through the
 * speaker, mutedUntil holds the buffers back so listeners don't hear it.
 */
package dev.a17.bridavex.link

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

object MicHub {
    private const val RATE = 16000
    /** 80 ms of 16-bit samples. */
    private const val BUFFER_BYTES = RATE / 1000 * 80 * 2
    /** A subscriber falling further behind than 20 s loses its oldest buffers. */
    private const val QUEUE_MAX = 250

    private class Sub(val q: LinkedBlockingQueue<ByteArray>, val feed: Boolean)

    private val subs = CopyOnWriteArrayList<Sub>()
    @Volatile private var reader: Thread? = null

    /** Buffers dropped because a subscriber's queue was full, since the process started. */
    @Volatile var drops = 0
        private set

    /** Epoch ms until which buffers are held back (the speaker is playing). */
    @Volatile var mutedUntil = 0L

    /** The app may record audio. */
    fun permitted(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * A new queue that receives every buffer read from now on when [feed] is true; with [feed]
     * false the queue only keeps the microphone running. Hand it back to [unsubscribe].
     */
    @Synchronized
    fun subscribe(feed: Boolean): LinkedBlockingQueue<ByteArray> {
        val q = LinkedBlockingQueue<ByteArray>(QUEUE_MAX)
        subs.add(Sub(q, feed))
        if (reader?.isAlive != true) {
            reader = Thread({ read() }, "bridavex-mic").apply { isDaemon = true; start() }
        }
        return q
    }

    /** Stops feeding [q]; the microphone closes with the last subscriber. */
    @Synchronized
    fun unsubscribe(q: LinkedBlockingQueue<ByteArray>) {
        subs.removeAll { it.q === q }
        if (subs.isEmpty()) { reader?.interrupt(); reader = null }
    }

    /** VOICE_RECOGNITION (no gain control) first, then MIC; the first one that initializes wins. */
    private fun recorder(): AudioRecord? {
        val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        for (src in listOf(MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC)) {
            val rec = runCatching {
                AudioRecord(src, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, BUFFER_BYTES * 8))
            }.getOrNull()
            if (rec != null && rec.state == AudioRecord.STATE_INITIALIZED) return rec
            rec?.release()
        }
        return null
    }

    private fun read() {
        val rec = try { recorder() } catch (e: SecurityException) { null }
        if (rec == null) { Log.w("BridavexLink", "mic: no microphone"); return }
        try {
            rec.startRecording()
            Log.i("BridavexLink", "mic: on")
            while (!Thread.currentThread().isInterrupted) {
                val buf = ByteArray(BUFFER_BYTES)
                var got = 0
                while (got < buf.size) {
                    val n = rec.read(buf, got, buf.size - got)
                    if (n <= 0) break
                    got += n
                }
                if (got < buf.size) { Thread.sleep(20); continue }
                if (System.currentTimeMillis() < mutedUntil) continue
                for (s in subs) {
                    if (!s.feed) continue
                    // Full: the oldest buffer goes, so the subscriber stays current.
                    if (!s.q.offer(buf)) { drops++; s.q.poll(); s.q.offer(buf) }
                }
            }
        } catch (_: InterruptedException) {
        } catch (e: Exception) {
            Log.w("BridavexLink", "mic: failed ${e.javaClass.simpleName}")
        } finally {
            runCatching { rec.stop() }
            rec.release()
            Log.i("BridavexLink", "mic: off")
        }
    }
}
