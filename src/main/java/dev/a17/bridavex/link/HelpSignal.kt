/*
 * Detects a held hand-above-head pose from timestamped pose frames. handOnHead judges a single
 * frame. feed tracks since (the start of the current hold) and lastOn (the last positive frame)
 * across frames. It returns true once a hold has lasted holdMs, bridging gaps of up to gapMs.
 * Frames are expected in increasing t order.
 */
package dev.a17.bridavex.link

import kotlin.math.abs
import kotlin.math.hypot

/**
 * "Hand on head, holding still for a while".
 *
 * Decided from the pose alone: nose, shoulders and wrists.
 */
class HelpSignal(
    private val holdMs: Long = 3_000,
    private val gapMs: Long = 1_100,
) {

    data class P(val x: Float, val y: Float, val sure: Float)

    data class Frame(
        val t: Long,
        val nose: P?,
        val lShoulder: P?,
        val rShoulder: P?,
        val lWrist: P?,
        val rWrist: P?,
    )

    /**
     * A value of -1 means no hold is in progress. Both fields return to -1 after firing, so a hand
     * that stays up starts a fresh hold and can fire again after another holdMs.
     */
    private var since = -1L
    private var lastOn = -1L

    /** @return true the moment the hold completes — only once per hold. */
    fun feed(f: Frame): Boolean {
        return if (handOnHead(f)) {
            // With the defaults, positives at 0, 1000, 2000 and 3000 fire at 3000. A positive at 0
            // followed by the next at 1200 restarts since at 1200.
            if (since < 0 || f.t - lastOn > gapMs) since = f.t
            lastOn = f.t
            if (f.t - since >= holdMs) {
                since = -1; lastOn = -1; true
            } else false
        } else {
            // grace: a missed detection or a hand passing through must not restart it
            if (lastOn >= 0 && f.t - lastOn > gapMs) since = -1
            false
        }
    }

    companion object {
        /**
         * The same confidence cut-off applies to the nose, the shoulders and the wrists.
         */
        private const val SURE = 0.5f

        fun handOnHead(f: Frame): Boolean {
            // Without the nose there is no head.
            val nose = f.nose?.takeIf { it.sure >= SURE } ?: return false
            val lSho = f.lShoulder?.takeIf { it.sure >= SURE }
            val rSho = f.rShoulder?.takeIf { it.sure >= SURE }

            // The shoulder span is the scale of THIS body at THIS distance: every
            // bound is a fraction of it, so we do not care where in the frame they are.
            if (lSho == null || rSho == null) return false
            val span = hypot((lSho.x - rSho.x).toDouble(), (lSho.y - rSho.y).toDouble()).toFloat()
            // Shoulders under 8 units apart give too small a scale to judge from.
            if (span < 8f) return false

            // Without a wrist there is no gesture.
            val wrists = listOfNotNull(f.lWrist, f.rWrist).filter { it.sure >= SURE }
            if (wrists.isEmpty()) return false

            return wrists.any { w ->
                // In image coords Y grows DOWNWARD: up means SMALLER.
                val aboveHead = w.y < nose.y - span / 3
                val atHead = abs(w.x - nose.x) < span * 0.75
                aboveHead && atHead
            }
        }
    }
}
