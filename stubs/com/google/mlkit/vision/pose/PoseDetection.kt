/*
 * Stand-in for ML Kit pose detection, which Maven Central does not serve: the types and members
 * Pose.kt calls. There is no pose model here, so the detector finds nobody in any picture: every
 * Pose it gives has no landmarks, and Pose.frame then reports no one in the photo.
 */
package com.google.mlkit.vision.pose

import android.graphics.PointF
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions

/** Makes detectors. */
object PoseDetection {
    @JvmStatic
    fun getClient(options: PoseDetectorOptions): PoseDetector = PoseDetector(options)
}

/** Finds a body's landmarks in a picture; this stand-in finds none. */
class PoseDetector internal constructor(val options: PoseDetectorOptions) {
    fun process(image: InputImage): Task<Pose> = Tasks.forResult(Pose(emptyList()))
}

/** The landmarks found in one picture. */
class Pose(val allPoseLandmarks: List<PoseLandmark>) {
    fun getPoseLandmark(type: Int): PoseLandmark? = allPoseLandmarks.firstOrNull { it.landmarkType == type }
}

/** One body point, in the picture's pixels, with how likely it lies inside the picture. */
class PoseLandmark(val landmarkType: Int, val position: PointF, val inFrameLikelihood: Float) {
    companion object {
        const val NOSE = 0
        const val LEFT_SHOULDER = 11
        const val RIGHT_SHOULDER = 12
        const val LEFT_WRIST = 15
        const val RIGHT_WRIST = 16
    }
}
