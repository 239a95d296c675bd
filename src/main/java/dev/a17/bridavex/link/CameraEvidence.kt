/*
 * Keeps camera evidence per sighting under one folder as <id>.mp4, <id>.jpg and an <id>.json
 * record holding id, camera and time. keep writes these, and the record is what ties them
 * together: purge and list only find media through a JSON file. purge, list and latestStill all
 * compare the record time against now minus keepMs, so the keep span is applied the same way
 * everywhere. file and delete accept only digit ids.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The clips and pictures kept from camera sightings, stored below filesDir
 * with a JSON record each, and purged once past the keep.
 */
class CameraEvidence(
    /** Folder below filesDir. */
    private val folder: String,
    /** Name used in the journal entries. */
    private val brand: String,
    /** How long to keep, in days. */
    private val days: (Context) -> Int
) {

    /**
     * mkdirs runs on every call so callers can write straight away, and the folder is returned
     * whether or not creation succeeded.
     */
    fun dir(ctx: Context): File = File(ctx.filesDir, folder).apply { mkdirs() }

    /**
     * Keeps a sighting: [clip] is moved into the folder, and the picture is
     * taken from [still] or else from [stillJpeg]. Returns false when there
     * was nothing to keep or writing failed.
     */
    fun keep(ctx: Context, id: Long, camera: String, at: Long, clip: File?, still: Bitmap?, stillJpeg: ByteArray? = null): Boolean = runCatching {
        if (clip != null) {
            val dest = File(dir(ctx), "$id.mp4")
            // renameTo can fail, for example across filesystems, so copy and delete still move the
            // clip. overwrite replaces an earlier clip with the same id.
            if (!clip.renameTo(dest)) {
                clip.copyTo(dest, overwrite = true)
                clip.delete()
            }
        }
        // Prefers the bitmap; falls back to the JPEG bytes.
        val jpeg = still?.let { CameraLook.jpeg(it) } ?: stillJpeg
        if (jpeg != null) File(dir(ctx), "$id.jpg").writeBytes(jpeg)
        // With neither clip nor picture, nothing was written, so this returns before the record
        // and journal entry exist.
        if (clip == null && jpeg == null) return false

        File(dir(ctx), "$id.json").writeText(
            JSONObject()
                .put("id", id).put("camera", camera).put("at", at)
                .toString()
        )
        Journal.add(
            ctx, "alert", "$brand: a person on $camera, ${if (clip != null) "clip" else "picture"} kept", null
        )
        // Any exception while moving, encoding or writing becomes false through getOrDefault, and
        // files written before the failure stay.
        true
    }.getOrDefault(false)

    /**
     * The chosen span in milliseconds, capped by the protected mode's keep
     * hours while that is on.
     */
    fun keepMs(ctx: Context): Long {
        // Example: 7 days give 168 hours. With protected mode on and a 24-hour limit, the span is
        // 24 h, which is 86,400,000 ms.
        val hub = days(ctx) * 24L
        val cap = if (Protected.on(ctx)) minOf(hub, Protected.keepHours(ctx)) else hub
        return cap * 3_600_000L
    }

    /** Removes what is past the keep, with the clip and its record together. */
    fun purge(ctx: Context) {
        val cut = System.currentTimeMillis() - keepMs(ctx)
        dir(ctx).listFiles { f -> f.extension == "json" }?.forEach { json ->
            val at = runCatching { JSONObject(json.readText()).optLong("at") }.getOrDefault(0)
            // An unreadable record or one without "at" reads as 0, so it is always older than the
            // cut and goes with its files.
            if (at < cut) {
                listOf("mp4", "jpg").forEach { File(json.parentFile, json.nameWithoutExtension + ".$it").delete() }
                json.delete()
            }
        }
    }

    fun list(ctx: Context): Report {
        // Purging first keeps expired entries out of the listing.
        purge(ctx)
        val arr = JSONArray()
        dir(ctx).listFiles { f -> f.extension == "json" }
            ?.mapNotNull { runCatching { JSONObject(it.readText()) }.getOrNull() }
            ?.sortedByDescending { it.optLong("at") }
            ?.forEach { kept ->
                val clip = File(dir(ctx), "${kept.optLong("id")}.mp4")
                val still = File(dir(ctx), "${kept.optLong("id")}.jpg")
                // A record whose clip and picture are both gone is skipped but not removed here.
                if (!clip.isFile && !still.isFile) return@forEach
                // The record object is changed in place. size prefers the clip length, and until
                // is the record time plus the current keep span.
                arr.put(
                    kept.put("size", if (clip.isFile) clip.length() else still.length())
                        .put("until", kept.optLong("at") + keepMs(ctx))
                        .put("still", still.isFile)
                        .put("clip", clip.isFile)
                )
            }
        return Report("${arr.length()} kept.", JSONObject().put("clips", arr).put("keepDays", days(ctx)))
    }

    /**
     * The picture most recently kept for this camera, if it lies within the keep.
     */
    fun latestStill(ctx: Context, name: String): Pair<File, Long>? =
        dir(ctx).listFiles { f -> f.extension == "json" }
            ?.mapNotNull { json ->
                val meta = runCatching { JSONObject(json.readText()) }.getOrNull() ?: return@mapNotNull null
                if (meta.optString("camera") != name) return@mapNotNull null
                val still = File(json.parentFile, json.nameWithoutExtension + ".jpg")
                // Only records with a picture count. The newest by time is taken, then dropped if
                // it is already past the keep.
                if (!still.isFile) null else still to meta.optLong("at")
            }
            ?.maxByOrNull { it.second }
            ?.takeIf { it.second > System.currentTimeMillis() - keepMs(ctx) }

    /** Looks a kept file up by its numeric id only, so no path can reach outside the folder. */
    fun file(ctx: Context, id: String, still: Boolean = false): File? {
        // One to twenty digits only, so no separator, dot or other path character can appear in
        // the name.
        if (!id.matches(Regex("^[0-9]{1,20}$"))) return null
        return File(dir(ctx), "$id.${if (still) "jpg" else "mp4"}").takeIf { it.isFile }
    }

    fun delete(ctx: Context, id: String): Report {
        if (!id.matches(Regex("^[0-9]{1,20}$")))
            return Report("No such clip.", JSONObject().put("ok", false).put("state", "error"))
        // Each extension is deleted regardless, so "Deleted." is returned even when no file
        // existed.
        listOf("mp4", "jpg", "json").forEach { File(dir(ctx), "$id.$it").delete() }
        return Report("Deleted.", JSONObject().put("ok", true))
    }
}
