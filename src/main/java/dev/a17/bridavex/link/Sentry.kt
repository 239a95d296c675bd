/*
 * Watches camera frames on a background thread and sends a motion alert with a photo when the
 * picture keeps changing. refresh starts or stops that thread to match the link, mode, camera and
 * permission conditions. run holds the camera, compares each downscaled grey frame with a slowly
 * blended background, and calls alert after two consecutive frames over the threshold, at most
 * once per cooldown. alert turns the frame upright, classifies it with Vision, saves it through
 * Clips and posts it through Ntfy. active and lastLevel are written by the loop thread and read
 * from other threads, which is why they are volatile.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Motion detection on the camera frame loop: downscaled grey frames are
 * compared against a slowly adapting background, and an alert goes out
 * through [Ntfy] when enough pixels change on consecutive frames.
 */
object Sentry {
    private const val CHANGED_SHARE = 0.02

    // Per-pixel grey delta (0..255) that counts as changed.
    private const val PIXEL_DELTA = 24
    /**
     * Minimum gap between alerts: 120 000 ms is two minutes. Frames still count toward hits during
     * the cooldown, but no alert goes out until it has passed.
     */
    private const val COOLDOWN_MS = 120_000L

    /**
     * True only from a successful camera acquire until the loop's finally block, so it reflects a
     * loop that is actually watching.
     */
    @Volatile var active = false
        private set
    /**
     * Share of changed pixels in the latest compared frame, from 0.0 to 1.0. For example, 30
     * changed out of 1200 pixels gives 0.025.
     */
    @Volatile var lastLevel = 0.0
        private set

    @Volatile private var thread: Thread? = null

    /** Reconcile the loop with the current conditions; safe to call anytime. */
    @Synchronized
    fun refresh(ctx: Context) {
        val app = ctx.applicationContext
        // All four conditions must hold. If any of them drops, the next call stops the loop.
        val wanted = LinkState.running && Modes.motionCam(app) &&
            LinkState.camReady && EyesHub.permitted(app)
        if (wanted) {
            // A thread that has ended on its own, for example after failing to get the camera, is
            // replaced on the next call.
            if (thread == null || thread?.isAlive != true) {
                thread = Thread({ run(app) }, "bridavex-sentry").also { it.start() }
            }
        } else if (!wanted) {
            // The interrupt makes the one-second sleep throw or the loop condition fail, so the
            // finally block releases the camera. Clearing the field lets a later call start a new
            // thread.
            thread?.interrupt()
            thread = null
        }
    }

    private fun run(ctx: Context) {
        if (!EyesHub.acquire(ctx, false)) {
            // Release runs even when acquire fails, so the hub is left released on this path too.
            EyesHub.release()
            Log.w("BridavexLink", "sentry: camera unavailable")
            return
        }
        active = true
        LinkService.refreshNotification(ctx)
        Log.i("BridavexLink", "sentry: watching")
        val startedAt = System.currentTimeMillis()
        // Frame numbers let waitForFrame hand back only frames newer than the last one seen.
        var lastFrameNo = EyesHub.frameNo
        var lastFingerprint: FloatArray? = null
        var hits = 0
        var frames = 0
        var lastAlertAt = 0L
        try {
            while (!Thread.currentThread().isInterrupted) {
                // Throttles comparisons to about one per second, whatever the camera's frame rate.
                Thread.sleep(1_000)
                // A null result means no new frame arrived within 3 s. The loop simply tries
                // again.
                val frame = EyesHub.waitForFrame(lastFrameNo, 3_000) ?: continue
                lastFrameNo = EyesHub.frameNo
                val grey = grey(frame) ?: continue
                val background = lastFingerprint
                // Start (or restart) the background until it matches and the camera has settled.
                if (background == null || background.size != grey.size ||
                    System.currentTimeMillis() - startedAt < 5_000
                ) {
                    // Floats let the background hold fractional values while blending. The first 5
                    // s keep resetting it so camera start-up is not read as motion.
                    lastFingerprint = FloatArray(grey.size) { grey[it].toFloat() }
                    continue
                }
                var changed = 0
                for (i in grey.indices) {
                    // For example, a background pixel of 100.0 against a new grey value of 130
                    // differs by 30. That is more than 24, so the pixel counts as changed.
                    if (abs(grey[i] - background[i]) > PIXEL_DELTA) changed++
                }
                val share = changed.toDouble() / grey.size
                lastLevel = share
                frames++
                // Every 60th compared frame, log the measured share.
                if (frames % 60 == 0) {
                    Log.i("BridavexLink", "sentry: frame $frames, %.2f%% changed, ${grey.size} px"
                        .format(share * 100))
                }
                // Move the background a tenth of the way toward the current frame.
                for (i in grey.indices) background[i] = background[i] * 0.9f + grey[i] * 0.1f
                // Any frame below the tuned threshold resets hits to zero, so only consecutive
                // changed frames lead to an alert.
                hits = if (share >= Tuning.motionShare(ctx)) hits + 1 else 0
                // lastAlertAt starts at 0, so the first qualifying pair can alert at once.
                if (hits >= 2 && System.currentTimeMillis() - lastAlertAt > COOLDOWN_MS) {
                    lastAlertAt = System.currentTimeMillis()
                    alert(ctx, frame, share)
                    hits = 0
                    // Restart the background from the frame that raised the alert.
                    lastFingerprint = FloatArray(grey.size) { grey[it].toFloat() }
                }
            }
        } catch (_: InterruptedException) {
            // stopped
        } finally {
            active = false
            EyesHub.release()
            LinkService.refreshNotification(ctx)
            Log.i("BridavexLink", "sentry: stopped")
        }
    }

    /** Downscaled greyscale (row-major ints 0..255); null if undecodable. */
    private fun grey(jpeg: ByteArray): IntArray? {
        // Decoding at 1/16 scale keeps the comparison cheap. A 1920×1080 frame becomes roughly
        // 120×67 pixels.
        val opts = BitmapFactory.Options().apply { inSampleSize = 16 }
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts) ?: return null
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        bmp.recycle()
        // Weights red, green and blue as 3:6:1. For example, (200, 100, 50) gives (600 + 600 + 50)
        // / 10 = 125.
        return IntArray(px.size) { i ->
            val c = px[i]
            (((c shr 16) and 0xFF) * 3 + ((c shr 8) and 0xFF) * 6 + (c and 0xFF)) / 10
        }
    }

    private fun alert(ctx: Context, jpeg: ByteArray, share: Double) {
        // Rotate the frame upright and re-encode it; on any failure the
        // original bytes are kept.
        var uprightBitmap: Bitmap? = null
        var clipJpeg = jpeg
        try {
            // If the decode returns null, the width access throws and the catch below keeps the
            // original bytes.
            val src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            val upright = Bitmap.createBitmap(
                src, 0, 0, src.width, src.height,
                Matrix().apply { postRotate(EyesHub.uprightRotation()) }, true,
            )
            uprightBitmap = upright
            val bos = ByteArrayOutputStream()
            upright.compress(Bitmap.CompressFormat.JPEG, 85, bos)
            clipJpeg = bos.toByteArray()
        } catch (_: Throwable) {
            // keep originals
        }
        // Detect on the upright bitmap when there is one, else on the JPEG
        // bytes; any failure counts as nothing recognised.
        val sawList = try {
            uprightBitmap?.let { Vision.detect(ctx, it) }
                ?: Vision.detect(ctx, clipJpeg)
        } catch (_: Throwable) {
            emptyList()
        }
        val kind = Vision.kind(sawList)
        // Recycled only after detection, which may still read the bitmap.
        uprightBitmap?.recycle()
        val clipName = Clips.saveJpeg(ctx, clipJpeg)
        val host = reachableHost(ctx)
        // With no reachable host there is no photo link. The notification then carries only the
        // live-view action, with no click or attachment.
        val photoUrl = host?.let { "http://$it:${LocalApi.PORT}/clips/$clipName.jpg" }
        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        val (title, verdict) = when (kind) {
            "person" -> "Person seen by Defender" to
                "Defender's camera saw a person"
            "animal" -> {
                // Names the first non-person detection. Only cat, dog and bird are written out,
                // and any other label reads as "an animal".
                val label = sawList.first { it.label != "person" }.label
                "An animal near Defender" to
                    "Defender's camera saw " +
                    (if (label in setOf("cat", "dog", "bird")) "a $label"
                    else "an animal")
            }
            "vehicle" -> "Movement near Defender" to
                "Defender's camera saw a vehicle move"
            else -> {
                // A change covering more than half the frame is reported as a light or a close
                // object rather than movement.
                val picture = if (share > 0.5) "Most of the picture changed (a light, or something close to the camera)"
                else "Something moved in front of Defender (no person or animal recognised)"
                "Movement near Defender" to picture
            }
        }
        // Two view actions: the saved photo when it is reachable, then the live view.
        val actions = listOfNotNull(
            if (photoUrl != null) "view, Photo, $photoUrl" else null,
            "view, Live view, bridavex://eyes",
        ).joinToString("; ")
        // Person sightings are sent at priority 5. Every other kind is sent at 4.
        Ntfy.send(
            ctx, title, message = "$verdict at $time.",
            priority = if (kind == "person") 5 else 4,
            tags = listOf("eyes"), click = photoUrl, attach = photoUrl,
            actions = actions, event = "motion",
        )
    }
}
