/*
 * Turns one still photo into a HelpSignal.Frame with the nose, both shoulders and both wrists,
 * using ML Kit pose detection. The call blocks the calling thread until detection finishes or
 * times out. Every failure ends as null rather than an exception.
 */
package dev.a17.bridavex.link

import android.graphics.Bitmap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseLandmark
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import java.util.concurrent.TimeUnit

/** Esqueleto desde una foto con ML Kit. [t] se guarda en el frame tal cual;
 *  null si no hay nadie en la foto o si la detección falla. */
object Pose {
    /**
     * Created once, on the first call to frame, and reused for every later photo; single-image
     * mode treats each bitmap as unrelated to the one before.
     */
    private val detector by lazy {
        PoseDetection.getClient(
            PoseDetectorOptions.Builder().setDetectorMode(PoseDetectorOptions.SINGLE_IMAGE_MODE).build()
        )
    }

    fun frame(bmp: Bitmap, t: Long): HelpSignal.Frame? = try {
        // Blocks for up to 3 s; a timeout, a detector error, or a call from the main thread (where
        // Tasks.await throws) all land in the catch and give null. The bitmap is passed with
        // rotation 0, so it must already be upright.
        val pose = Tasks.await(detector.process(InputImage.fromBitmap(bmp, 0)), 3, TimeUnit.SECONDS)
        if (pose.allPoseLandmarks.isEmpty()) null
        else HelpSignal.Frame(
            t,
            pose.landmark(PoseLandmark.NOSE),
            pose.landmark(PoseLandmark.LEFT_SHOULDER),
            pose.landmark(PoseLandmark.RIGHT_SHOULDER),
            pose.landmark(PoseLandmark.LEFT_WRIST),
            pose.landmark(PoseLandmark.RIGHT_WRIST),
        )
    } catch (e: Throwable) { null }

    /**
     * Each landmark keeps the position ML Kit reports in the bitmap's pixel coordinates, plus how
     * likely the point is inside the picture; a landmark the detector leaves out becomes a null
     * field rather than dropping the whole frame.
     */
    private fun com.google.mlkit.vision.pose.Pose.landmark(i: Int): HelpSignal.P? {
        val l = getPoseLandmark(i) ?: return null
        return HelpSignal.P(l.position.x, l.position.y, l.inFrameLikelihood)
    }
}
