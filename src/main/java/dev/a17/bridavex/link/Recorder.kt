/*
 * Records the shared microphone into one WAV file per recording under files/recordings, for the
 * Record part of modes (Baby monitor, Meeting) and the iPhone's /v1/record/start and stop.
 * Voice-activated recording keeps only the stretches with sound: a buffer over GATE_DB opens the
 * gate, with the half second before it, and the gate closes two seconds after the last loud
 * buffer. One recording runs at a time: active holds its id, and stop ends it, closes the file and
 * says how much was kept.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The microphone recorder. */
object Recorder {

    /** Id of the recording in progress (its file name without .wav), or null when idle. */
    @Volatile var active: String? = null
        private set

    /** Loudness that opens the gate of a voice-activated recording, in dBFS. */
    private const val GATE_DB = -50.0
    /** Buffers kept before the gate opens (80 ms each): about half a second. */
    private const val PRE = 6
    /** Buffers the gate stays open after the last loud one: two seconds. */
    private const val HANG = 25

    private var thread: Thread? = null
    private var voice = false
    @Volatile private var bytes = 0L
    private var startedAt = 0L

    private fun dir(ctx: Context) = File(ctx.filesDir, "recordings").apply { mkdirs() }

    /**
     * Starts recording; [voiceActivated] keeps only the parts with sound. A recording already
     * running goes on.
     */
    @Synchronized
    fun start(ctx: Context, voiceActivated: Boolean): Report {
        val app = ctx.applicationContext
        active?.let { return Report("Already recording.", status()) }
        if (!MicHub.permitted(app)) {
            return Report("Defender can't record: allow the microphone on it first.", status())
        }
        val id = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val f = File(dir(app), "$id.wav")
        active = id
        voice = voiceActivated
        bytes = 0
        startedAt = System.currentTimeMillis()
        thread = Thread({ record(f) }, "bridavex-recorder").apply { start() }
        Log.i("BridavexLink", "recorder: $id started")
        return Report(
            if (voiceActivated) "Recording the parts with sound." else "Recording.",
            status(),
        )
    }

    /** Stops the recording and says what was kept. */
    fun stop(): Report {
        val t: Thread?
        val id: String
        synchronized(this) {
            id = active ?: return Report("Nothing is recording.", status())
            active = null
            t = thread
            thread = null
        }
        t?.interrupt()
        // The file's header is finished by the recording thread as it ends.
        t?.join(3_000)
        val secs = bytes / 32_000
        val kept = if (secs >= 60) "${secs / 60} min ${secs % 60} s" else "$secs s"
        Log.i("BridavexLink", "recorder: $id stopped, $kept kept")
        val text = if (secs == 0L) "Recording stopped: nothing loud enough was heard."
        else "Recording stopped: $kept of sound kept."
        return Report(text, status().put("id", id).put("seconds", secs))
    }

    private fun status() = JSONObject()
        .put("recording", active != null)
        .put("active", active ?: JSONObject.NULL)
        .put("voice", active != null && voice)
        .put("since", if (active != null) startedAt else JSONObject.NULL)

    private fun record(f: File) {
        val q = MicHub.subscribe(true)
        val pre = ArrayDeque<ByteArray>()
        var open = 0
        RandomAccessFile(f, "rw").use { out ->
            out.setLength(0)
            out.write(ByteArray(44))
            try {
                while (active != null && !Thread.currentThread().isInterrupted) {
                    val buf = q.poll(1, TimeUnit.SECONDS) ?: continue
                    if (!voice) { out.write(buf); bytes += buf.size; continue }
                    if (dbfs(buf) >= GATE_DB) {
                        // The gate opens with what came just before.
                        if (open == 0) for (b in pre) { out.write(b); bytes += b.size }
                        pre.clear()
                        out.write(buf); bytes += buf.size
                        open = HANG
                    } else if (open > 0) {
                        out.write(buf); bytes += buf.size
                        open--
                    } else {
                        pre.addLast(buf)
                        if (pre.size > PRE) pre.removeFirst()
                    }
                }
            } catch (_: InterruptedException) {
            } finally {
                MicHub.unsubscribe(q)
                // The header goes in last, when the length is known.
                out.seek(0)
                out.write(Clips.wav(ByteArray(0)).also { h ->
                    val n = bytes.toInt()
                    fun le32(at: Int, v: Int) { for (i in 0..3) h[at + i] = (v shr (8 * i)).toByte() }
                    le32(4, 36 + n)
                    le32(40, n)
                })
            }
        }
        // A voice-activated night with no sound leaves no file.
        if (bytes == 0L) f.delete()
    }
}
