/*
 * Turns camera material into a scene kind: a video clip is sampled into evenly spaced frames, each
 * run through Vision.detect with a Pose fallback for people. The pooled detections go to
 * Vision.classify, together with the frame most likely to show a person. A JPEG byte array is
 * checked for its start marker and classified directly, and jpeg shrinks a bitmap before
 * re-encoding. Bitmaps made while sampling are recycled once they lose the still pick, so only the
 * returned still stays alive.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File

object CameraLook {
    private const val TAG = "BridavexLink"

    /**
     * kind is the classify result for all frames together; still is null when no frame could be
     * read.
     */
    class Look(val kind: String, val still: Bitmap?)

    // a video clip -> what's in frame + a still of the moment (the best-seen frame in the clip)
    fun clip(ctx: Context, f: File): Look? {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(f.absolutePath)
            // Duration is in milliseconds; a missing or unparsable value becomes 0, so the clip is
            // skipped.
            val ms = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            if (ms <= 0) return null
            // About one frame per half second, bounded to 6..24: 4000 ms gives 8 frames, 2000 ms
            // is raised to 6, and 60 s is capped at 24.
            val n = (ms / 500).toInt().coerceIn(6, 24)
            // keep the frame with the highest person score, so the still shows someone if possible
            var still: Bitmap? = null
            var stillScore = 0f
            var fallback: Bitmap? = null       // first frame, kept only while no person has been seen
            val seen = mutableListOf<List<Vision.Seen>>()
            // when the detector finds no person in a frame, pose is asked instead: a nose plus
            // both shoulders, each seen surely, counts as a person; such frames are counted here
            var missed = 0
            for (i in 1..n) {
                // Times are in microseconds, spread over n+1 gaps so neither end is sampled: for
                // 4000 ms and n = 8, frame i sits at 4,000,000·i/9 µs.
                val bmp = mmr.getFrameAtTime(ms * 1000 * i / (n + 1), MediaMetadataRetriever.OPTION_CLOSEST) ?: continue
                val det = Vision.detect(ctx, bmp, 0.30f).toMutableList()
                // a person found by pose gets a fixed score so the still pick below can favour
                // their frame
                val poseHit = det.none { it.label == "person" } && Pose.frame(bmp, 0L)?.let {
                    listOf(it.nose, it.lShoulder, it.rShoulder).all { p -> (p?.sure ?: 0f) >= 0.8f }
                } == true
                if (poseHit) { missed++; det += Vision.Seen("person", 0.5f, 0f, 0f, 0f, 0f) }
                val score = det.filter { it.label == "person" }.maxOfOrNull { it.score } ?: 0f
                // Strict > from a start of 0 means a frame with no person never becomes the still.
                if (score > stillScore) { still?.recycle(); still = bmp; stillScore = score }
                else if (fallback == null && still == null) fallback = bmp else bmp.recycle()
                seen.add(det)
            }
            val pick = still ?: fallback
            // Once a person frame has won, the first-frame fallback is recycled.
            if (still != null) fallback?.recycle()
            val flat = seen.flatten()
            // log what was seen, not just the resulting kind
            Log.i(TAG, "camera: clip ${ms / 1000.0} s, $n frames, best person ${"%.2f".format(stillScore)}, bodies $missed, saw ${flat.map { it.label }.distinct()}")
            return Look(Vision.classify(flat), pick)
        } catch (e: Exception) {
            // a clip that won't open is skipped; only the exception type is logged
            Log.w(TAG, "camera: clip look failed (${e.javaClass.simpleName})")
            return null
        } finally {
            // Release runs on every path, early returns included; a failure while releasing is
            // ignored.
            runCatching { mmr.release() }
        }
    }

    // a single jpeg -> what's in frame
    fun image(ctx: Context, jpeg: ByteArray): String? =
        if (jpeg.size < 4 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) null
        else Vision.classify(Vision.detect(ctx, jpeg))

    // re-encode at most 960 wide, however big the source
    fun jpeg(b: Bitmap): ByteArray {
        // Scaling keeps the aspect ratio, so 1920×1080 becomes 960×540; narrower sources are
        // compressed as they are.
        val w = minOf(b.width, 960)
        val bmp = if (w < b.width) Bitmap.createScaledBitmap(b, w, b.height * w / b.width, true) else b
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
        // Only the scaled copy is recycled; the caller's bitmap is left as it was.
        if (bmp !== b) bmp.recycle()
        return out.toByteArray()
    }
}
