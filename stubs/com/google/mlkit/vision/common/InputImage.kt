/*
 * Stand-in for ML Kit's InputImage (the pose detector it feeds is not served by Maven Central):
 * holds the bitmap and its rotation, the only form Pose.kt builds.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/** A picture handed to a detector. */
class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
