/*
 * Protected mode, kept in the "protected" preferences. While it is on, the app opens only after
 * the device credential, the third-party paths (ntfy backup, the cloud judge, prices) stay off,
 * and evidence is kept at most keepHours. Its parts apply only while it is on: offline keeps the
 * phone off the cloud and the weather service, mapsPeopleOff stops places, presence and walks,
 * and quietLook keeps the lock screen free of readable signals.
 */
package dev.a17.bridavex.link

import android.content.Context
import org.json.JSONObject

object Protected {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("protected", Context.MODE_PRIVATE)

    fun on(ctx: Context) = prefs(ctx).getBoolean("on", false)
    fun offline(ctx: Context) = on(ctx) && prefs(ctx).getBoolean("offline", false)
    fun mapsPeopleOff(ctx: Context) = on(ctx) && prefs(ctx).getBoolean("mapsPeopleOff", true)
    fun quietLook(ctx: Context) = on(ctx) && prefs(ctx).getBoolean("quietLook", true)

    /** How long evidence is kept while protected mode is on. */
    fun keepHours(ctx: Context): Long = prefs(ctx).getLong("keepHours", 24L)

    /** The answer to a request that protected mode does not allow. */
    fun refused() = Report(
        "Protected mode is on: this is not allowed.",
        JSONObject().put("ok", false).put("error", "protected"),
    )

    /** Every minute: while on, the saved clips and photos older than [keepHours] go. */
    fun tick(ctx: Context) {
        if (!on(ctx)) return
        val cut = System.currentTimeMillis() - keepHours(ctx) * 3_600_000L
        Clips.dir(ctx).listFiles()?.forEach { if (it.lastModified() < cut) it.delete() }
    }
}
