/*
 * Each picture both feeds the decoder and refreshes the camera's reachable state, so reachability
 * follows stream activity.
 */
package dev.a17.bridavex.link

import kotlin.jvm.internal.Ref

/** Feeds every picture to the frame decoder, marks the camera reachable and reports a
 *  pending motion snapshot once, with the changed area in percent. */
internal class WatcherFramesSink(
    private val decoder: FrameDecoder,
    private val watcher: IpCams.Watcher,
    private val cam: IpCams.Cam,
    private val trigger: Ref.ObjectRef<ByteArray?>,
    private val diff: MotionDiff
) : RtspSink {
    override fun picture(nals: List<ByteArray>, ts: Long) {
        decoder.feed(nals)
        watcher.reachable(cam, true)
        // The slot is cleared before reporting so each snapshot is sent once; a lastArea of 0.237
        // shows as 23%.
        trigger.element?.let { jpeg ->
            trigger.element = null
            watcher.motion(cam,
                "Defender (${(diff.lastArea * 100).toInt()}% changed)", jpeg)
        }
    }
}
