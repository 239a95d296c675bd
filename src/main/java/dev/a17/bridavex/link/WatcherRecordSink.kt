/*
 * done is shared through a Ref so the caller sees completion; it is only ever set to true here,
 * never back to false.
 */
package dev.a17.bridavex.link

import kotlin.jvm.internal.Ref

/** Hands every picture to the clip writer and flags completion once it reports done. */
internal class WatcherRecordSink(
    private val writer: ClipWriter,
    private val done: Ref.BooleanRef
) : RtspSink {
    override fun picture(nals: List<ByteArray>, ts: Long) {
        if (writer.picture(nals, ts)) done.element = true
    }
}
