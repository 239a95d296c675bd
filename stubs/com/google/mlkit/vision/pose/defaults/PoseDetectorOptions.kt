/*
 * Stand-in for ML Kit's pose detector options (not served by Maven Central): the detector mode,
 * set through the builder as Pose.kt does.
 */
package com.google.mlkit.vision.pose.defaults

/** How a detector treats successive pictures. */
class PoseDetectorOptions private constructor(val detectorMode: Int) {
    class Builder {
        private var mode = 0
        fun setDetectorMode(mode: Int): Builder = apply { this.mode = mode }
        fun build(): PoseDetectorOptions = PoseDetectorOptions(mode)
    }

    companion object {
        const val SINGLE_IMAGE_MODE = 2
    }
}
