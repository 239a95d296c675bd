/*
 * Runs one chirp-ranging round at a time on a background thread. start claims a busy flag, starts
 * a worker thread and returns once recording has begun or failed, or after three seconds. The
 * worker records 1.8 s of 48 kHz mono audio and starts a prebuilt static chirp track once 1.0 s of
 * samples are in. It then passes the scaled samples to RangeLogic.pair and stores a JSON summary
 * in the volatile result field, which result() polls. The worker's finally block releases the
 * audio objects, restores the music volume and clears busy.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

/**
 * Chirp ranging: this phone records a window, plays its own chirp partway through,
 * and looks in the recording for two arrivals, its own chirp and the other device's.
 * Only one round runs at a time.
 */
object Range {

  private const val RATE = 48000

  /** Seconds into the recording at which our chirp is played. */
  const val PLAY_AT_S = 1.0

  /** Length of the recording, in seconds. */
  const val RECORD_S = 1.8

  /**
   * Set by compareAndSet in start and cleared only in the worker's finally block, so a second
   * start during a round returns "Busy measuring." without touching round or result.
   */
  private val busy = AtomicBoolean(false)

  /**
   * Incremented for each accepted start; the worker captures it as myRound, so the immediate
   * report and the later result carry the same number.
   */
  @Volatile
  private var round: Int = 0

  @Volatile
  private var result: org.json.JSONObject? = null

  /** First microphone source that initialises: unprocessed, voice recognition, then plain mic. */
  private fun recorder(): AudioRecord? {
    // The buffer is at least 24000 bytes, which is 12000 16-bit samples or 0.25 s at 48 kHz, even
    // when the platform minimum is smaller.
    val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    for (source in listOf(
      MediaRecorder.AudioSource.UNPROCESSED,
      MediaRecorder.AudioSource.VOICE_RECOGNITION,
      MediaRecorder.AudioSource.MIC,
    )) {
      val ar = runCatching {
        AudioRecord(source, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(minBuf, 24000))
      }.getOrNull()
      // A source whose recorder fails to initialise is released before the next one is tried, and
      // a constructor that throws yields null and is skipped.
      if (ar != null && ar.state == AudioRecord.STATE_INITIALIZED) return ar
      ar?.release()
    }
    return null
  }

  /** A static mono track holding the whole chirp. */
  private fun buildTrack(pcm: ShortArray): AudioTrack {
    val track = AudioTrack.Builder()
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
      )
      .setAudioFormat(
        AudioFormat.Builder()
          .setSampleRate(RATE)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build()
      )
      .setTransferMode(AudioTrack.MODE_STATIC)
      .setBufferSizeInBytes(pcm.size * 2)
      .build()
    // Static mode needs the whole chirp written before play; the buffer size is pcm.size * 2
    // because each sample takes two bytes.
    track.write(pcm, 0, pcm.size)
    return track
  }

  /**
   * One ranging round on this phone: record for [RECORD_S], play our chirp at [PLAY_AT_S],
   * correlate, keep the numbers for [result]. [bandName] "wide" selects the wide band,
   * anything else the high band.
   */
  fun start(ctx: Context, bandName: String = "high"): Report {
    val band = if (bandName == "wide") "wide" else "high"
    if (!MicHub.permitted(ctx)) return Report("Defender needs the microphone for this.", JSONObject().put("ok", false))
    if (!busy.compareAndSet(false, true)) return Report("Busy measuring.", JSONObject().put("ok", false))
    // Cleared before the worker starts, so result() reports not ready instead of returning the
    // previous round.
    result = null
    round += 1
    val myRound = round
    val begun = CountDownLatch(1)
    thread(name = "bridavex-range") {
      val am = ctx.getSystemService(AudioManager::class.java)
      val oldMusic = am.getStreamVolume(STREAM_MUSIC)
      var recorder: AudioRecord? = null
      var track: AudioTrack? = null
      try {
        // Music stream to 3/4 for the round; the old volume is restored afterwards.
        runCatching { am.setStreamVolume(STREAM_MUSIC, am.getStreamMaxVolume(STREAM_MUSIC) * 3 / 4, 0) }
        val ar = recorder()
        if (ar == null) {
          result = JSONObject().put("ok", false).put("error", "no microphone")
          return@thread
        }
        recorder = ar
        // 1.8 × 48000 gives 86400 samples.
        val buf = ShortArray((RECORD_S * RATE).toInt())
        track = buildTrack(RangeLogic.pcm(false, 0.9, band = band))
        ar.startRecording()
        begun.countDown()
        var recorded = 0
        var started = false
        while (recorded < buf.size) {
          // Reads at most 2048 samples at a time; a zero or negative return ends the loop early
          // and leaves recorded below the buffer size.
          val n = ar.read(buf, recorded, min(2048, buf.size - recorded))
          if (n <= 0) break
          recorded += n
          // play() is called on the first read that reaches 48000 samples, so the call can come up
          // to one 2048-sample read (about 43 ms) after the 1.0 s mark.
          if (!started && recorded >= PLAY_AT_S * RATE) { started = true; track.play() }
        }
        // Only the samples actually read are converted, each scaled from 16-bit into roughly
        // -1..1.
        val frame = FloatArray(recorded) { buf[it] / 32768f }
        // Our own chirp (down) is played at 1.0 s, so it is searched from half the window, 86400 / 2 =
        // 43200 samples; the other device's (up) chirp is searched before it.
        val (own, other) = RangeLogic.pair(frame, ownUp = false, otherAfter = false, ownFrom = (RECORD_S * RATE / 2).toInt(), band = band)
        result = JSONObject()
          .put("ok", other != null && own != null).put("round", myRound)
          .put("rate", RATE).put("band", band)
          .put("other", other?.sample ?: JSONObject.NULL)
          .put("own", own?.sample ?: JSONObject.NULL)
          .put("otherClarity", other?.clarity ?: 0.0).put("ownClarity", own?.clarity ?: 0.0)
          .put("tempC", Weather.last?.tempC ?: JSONObject.NULL)
        Log.i("BridavexLink", "range: other ${other?.sample} (×${other?.clarity?.toInt()}) own ${own?.sample} (×${own?.clarity?.toInt()})")
      } catch (e: Exception) {
        result = JSONObject().put("ok", false).put("error", e.javaClass.simpleName)
      } finally {
        // Counting down here as well releases start's await when the round fails before recording
        // begins.
        begun.countDown()
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        runCatching { track?.release() }
        runCatching { am.setStreamVolume(STREAM_MUSIC, oldMusic, 0) }
        busy.set(false)
      }
    }
    // Waits at most three seconds; the "Listening." report is returned even if the latch never
    // opened.
    begun.await(3, TimeUnit.SECONDS)
    return Report(
      "Listening.",
      JSONObject().put("ok", true).put("round", myRound).put("band", band)
        .put("playAt", PLAY_AT_S).put("recordFor", RECORD_S),
    )
  }

  /** The result of the last round; ready==false until it has been recorded. */
  fun result(): Report {
    val r = result
    // An empty message with the stored JSON means the round has finished, and its ok field says
    // whether it succeeded.
    return if (r != null) Report("", r) else Report("Still listening.", JSONObject().put("ok", false).put("ready", false))
  }

}
