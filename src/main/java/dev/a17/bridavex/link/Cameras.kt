/*
 * Gathers Blink and Nest cameras into one list keyed as source:id, keeps per-camera person-alert
 * switches in the "cameras" preferences, and routes clip alerts either to a notification or to the
 * journal. The set of keys with alerts off is read from preferences on every check, so
 * setPersonAlerts takes effect on the next tell or json call. json walks the Blink home's cameras
 * and networks and the Nest camera list to build the map the phone reads, with one account entry
 * per source.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The union of every camera, Blink and Nest both. Keys are prefixed with
 * their source so ids from the two accounts never collide.
 */
object Cameras {
    data class Ref(val source: String, val id: String, val name: String)

    /**
     * Builds the source-prefixed key, e.g. source "nest" and id "abc" give "nest:abc";
     * personAlerts and setPersonAlerts expect keys in this form.
     */
    fun key(source: String, id: String) = "$source:$id"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("cameras", Context.MODE_PRIVATE)
    /** Keys of the cameras whose person alerts are turned off; alerts default to on. */
    private fun alertsOff(ctx: Context) =
        prefs(ctx).getStringSet("personAlertsOff", null) ?: emptySet()

    /** The key of the camera with this name on the given source, or null if none matches. */
    private fun keyOf(ctx: Context, source: String, name: String): String? = when (source) {
        "blink" -> BlinkLink.home?.cameras?.find { it.name == name }?.id?.toString()
        else -> NestLink.cameras(ctx).find { it.name == name }?.id
    }?.let { key(source, it) }

    /**
     * Alerts count as on unless the key is in the off set, so a camera that was never switched
     * gets alerts.
     */
    fun personAlerts(ctx: Context, key: String) = key !in alertsOff(ctx)
    fun setPersonAlerts(ctx: Context, key: String, on: Boolean) {
        // Copies the stored set before changing it, since a set returned by
        // SharedPreferences.getStringSet must not be modified in place; adding a key already
        // present or removing an absent one leaves it unchanged.
        val s = alertsOff(ctx).toMutableSet()
        if (on) s.remove(key) else s.add(key)
        prefs(ctx).edit().putStringSet("personAlertsOff", s).apply()
    }

    /**
     * Tell the phone about a clip. A person sighting is sent as a notification
     * unless person alerts are off for that camera; everything else is only
     * written to the journal.
     *
     * [kinds] is what the camera woke for.
     */
    fun tell(ctx: Context, source: String, camera: String, kinds: Set<String>, a: CameraAlert.Alert, click: String) {
        val person = "person" in kinds
        // Only a known camera with alerts switched off is silenced: when keyOf finds no camera
        // with that name, the null is not equal to false and the notification still goes out.
        if (person && (keyOf(ctx, source, camera)?.let { personAlerts(ctx, it) } != false)) {
            Ntfy.send(ctx, a.title, a.text, a.priority, listOf(a.tag), click, event = a.event)
        } else {
            // Kept quietly in the journal instead of notifying.
            Journal.add(ctx, "alert", a.title, a.text, JSONObject()
                .put("level", "quiet").put("event", a.event))
        }
    }

    /**
     * Blink cameras come first, then Nest; with no Blink home loaded the Blink part is empty.
     */
    fun all(ctx: Context): List<Ref> =
        BlinkLink.home?.cameras?.map { Ref("blink", it.id.toString(), it.name) }.orEmpty() +
            NestLink.cameras(ctx).map { Ref("nest", it.id, it.name) }

    /**
     * The whole camera map in one read: the list of cameras with their state,
     * and whether each account is linked and, for Blink, recording.
     */
    fun json(ctx: Context): JSONObject {
        val cams = JSONArray()
        BlinkLink.home?.cameras?.forEach { c ->
            // The first problem found, if any.
            val issue = when {
                // Checks run in this order, so an offline camera with low batteries reports only
                // "offline".
                !c.online -> "offline"
                c.batteryLow -> "batteries"
                !c.motion -> "motion off"
                else -> null
            }
            // JSONObject.put with a null value drops the key, so a camera with no issue has no
            // "issue" field.
            cams.put(JSONObject().put("key", key("blink", c.id.toString())).put("id", c.id.toString()).put("name", c.name)
                .put("source", "blink").put("live", "blink")
                .put("online", c.online)
                .put("issue", issue)
                .put("personAlerts", personAlerts(ctx, key("blink", c.id.toString()))))
        }
        NestLink.cameras(ctx).forEach { c ->
            cams.put(JSONObject().put("key", key("nest", c.id)).put("id", c.id).put("name", c.name)
                .put("source", "nest").put("live", c.live)
                // Nest cameras are always reported as online.
                .put("online", true)
                .put("personAlerts", personAlerts(ctx, key("nest", c.id))))
        }
        // Blink records when any of its networks is armed; null when unknown.
        val blinkRecording = BlinkLink.home?.networks?.any { it.armed }
        // For the same reason the Blink account entry has no "recording" field when there is no
        // Blink home.
        return JSONObject()
            .put("cameras", cams)
            .put(
                "accounts",
                JSONArray()
                    .put(JSONObject().put("source", "blink").put("linked", BlinkLink.linked(ctx)).put("recording", blinkRecording))
                    .put(JSONObject().put("source", "nest").put("linked", NestLink.linked(ctx))),
            )
    }
}
