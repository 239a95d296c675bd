/*
 * Makes the phone findable by sound and light. ring() raises the alarm stream to maximum and loops
 * the default alarm tone. It blinks the first camera that has a flash on a background thread,
 * schedules stop() for SECONDS later and opens RingActivity if overlays are allowed. The ringing
 * flag gates both re-entry and the torch loop, while player and savedVolume hold what stop() must
 * undo. chirp() stands apart and touches none of this state.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import org.json.JSONObject

/**
 * Makes the phone ring at full volume and flash its torch so it can be found.
 */
object Ringer {

    const val SECONDS = 30
    /**
     * Volatile because the torch thread reads it to know when to stop blinking.
     */
    @Volatile var ringing = false
        private set
    private var player: MediaPlayer? = null
    private var torch: Thread? = null
    /**
     * Counts ring() starts, so an earlier ring's torch loop and timer can tell they are out of date.
     */
    @Volatile private var generation = 0
    /**
     * -1 means no volume was saved; stop() restores the alarm volume only when this is 0 or more.
     */
    private var savedVolume = -1

    /** Loud + light, for [SECONDS], then stops itself. */
    fun ring(ctx: Context): Report {
        val app = ctx.applicationContext
        // Calling ring() while already ringing changes nothing and does not extend the timer, but
        // still returns the same report.
        if (!ringing) {
            ringing = true
            val gen = ++generation

            // 1) full volume on the alarm stream
            val am = app.getSystemService(AudioManager::class.java)
            savedVolume = am.getStreamVolume(AudioManager.STREAM_ALARM)
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)

            // 2) loud tone
            val tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // If no default tone exists or preparing fails, player stays null and the ring goes on
            // with the torch alone.
            val mp = MediaPlayer()
            player = runCatching {
                mp.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                    )
                    setDataSource(app, tone)
                    isLooping = true
                    prepare(); start()
                }
            }.onFailure { mp.release() }.getOrNull()

            // 3) flashing torch
            val cm = app.getSystemService(CameraManager::class.java)
            val camId = runCatching {
                // Picks the first camera reporting an available flash; with none, camId is null
                // and the torch loop never runs.
                cm.cameraIdList.firstOrNull {
                    cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                }
            }.getOrNull()
            torch = Thread {
                var on = false
                try {
                    // Toggling every 400 ms gives an 800 ms on/off cycle; the loop ends when
                    // ringing clears or setTorchMode throws, and the torch is then forced off.
                    while (ringing && gen == generation && camId != null) {
                        on = !on
                        cm.setTorchMode(camId, on)
                        Thread.sleep(400)
                    }
                } catch (e: Exception) {
                }
                runCatching { if (camId != null) cm.setTorchMode(camId, false) }
            }.also { it.start() }

            // 4) stop by itself after SECONDS
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs SECONDS × 1000 = 30000 ms after ring() started, unless stop() has already
                // run or a newer ring has started, which makes this a no-op.
                if (gen == generation) stop(app)
            }, SECONDS * 1000L)

            // bring up the stop screen, only when allowed to draw over other apps
            val ride = Intent(app, RingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Without overlay permission no stop screen is opened, and the ring ends only through
            // stop() or the timer.
            if (Settings.canDrawOverlays(app)) app.startActivity(ride)
        }

        return Report(
            "🔔 Ringing Defender for $SECONDS s at full volume. Follow the sound (and the flashing light).",
            JSONObject().put("ringing", true).put("seconds", SECONDS),
        )
    }

    /**
     * A short soft beep and a brief vibration instead of the full ring.
     */
    fun chirp(ctx: Context): Report {
        runCatching {
            // Volume 35 on ToneGenerator's 0–100 scale, on the notification stream rather than the
            // alarm stream.
            val generator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 35)
            generator.startTone(ToneGenerator.TONE_PROP_BEEP2, 350)
            // let the tone play out, then free the generator
            Thread {
                // 800 ms comfortably outlasts the 350 ms tone before the generator is released.
                Thread.sleep(800)
                generator.release()
            }.start()
        }
        runCatching {
            val v = ctx.getSystemService(Vibrator::class.java)
            // The waveform is no delay, 120 ms on, 120 ms off and 120 ms on; -1 means it plays
            // once without repeating.
            v?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 120, 120, 120), -1))
        }
        return Report("Defender chirped softly.", JSONObject().put("ok", true))
    }

    fun stop(ctx: Context) {
        // The ringing guard makes a second stop(), such as the timed one after a manual stop, do
        // nothing.
        if (!ringing) return
        ringing = false
        player?.let { runCatching { it.stop(); it.release() } }
        player = null
        val am = ctx.getSystemService(AudioManager::class.java)
        if (savedVolume >= 0) am.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0)
        // torch thread winds itself down
        LinkState.record("Defender", "🔔 ring stopped", true)
    }
}
