/*
 * Builds the JSON bodies the app sends to Ring and turns Ring's replies into Kotlin values. A
 * sign-in body comes from grant, and auth maps the reply's HTTP status and body to exactly one
 * Auth case; error pulls a readable message out of any error body. devices, push and history turn
 * replies into Device and Event values. Push and history both yield Event, so a live notification
 * and a history entry reach callers in the same shape. No state is kept between calls: every
 * function reads only its arguments and the constants.
 */
package dev.a17.bridavex.link

import java.time.Instant
import org.json.JSONObject

/** Ring's endpoints and the JSON bodies and replies the app exchanges with them.
 *
 *  Nothing here touches the network.
 */
object RingParse {

    /** API version sent in the session and push-token bodies. */
    const val API_VERSION = 11

    /** User agent of Ring's Android app. */
    const val UA = "android:com.ringapp"

    /**
     * Ends in a slash, so a path appended to it needs no leading slash; the same holds for
     * LIVEVIEW.
     */
    const val CLIENT_API = "https://api.ring.com/clients_api/"
    const val TOKEN = "https://oauth.ring.com/oauth/token"
    const val LIVEVIEW = "https://api.ring.com/integrations/v1/liveview/"

    /** STUN servers for live view. */
    val ICE = listOf(
        "stun:stun.kinesisvideo.us-east-1.amazonaws.com:443",
        "stun:stun.kinesisvideo.us-west-2.amazonaws.com:443",
        "stun:stun.l.google.com:19302",
    )

    /** Push categories for dings and motion. */
    const val CAT_DING = "com.ring.pn.live-event.ding"
    /**
     * push compares the decoded android_config category against these two values, and any other
     * category makes it return null.
     */
    const val CAT_MOTION = "com.ring.pn.live-event.motion"

    /** Snapshot endpoint. */
    const val SNAPSHOT_NEXT = "https://app-snaps.ring.com/snapshots/next/"

    // ── sign-in ──────────────────────────────────────────────────────────────

    /** The OAuth body: a refresh-token grant when [refresh] is given, else a
     *  password grant. */
    fun grant(email: String? = null, password: String? = null, refresh: String? = null): JSONObject {
        // Both grants share client_id and scope; only grant_type and the credentials differ.
        val o = JSONObject()
            .put("client_id", "ring_official_android")
            .put("scope", "client")
        // A refresh token wins even if email and password are also passed. In the password branch,
        // a null email or password leaves that key out, since org.json's put removes the key when
        // given null.
        if (refresh != null) o.put("grant_type", "refresh_token").put("refresh_token", refresh)
        else o.put("grant_type", "password").put("username", email).put("password", password)
        return o
    }

    /**
     * The result of auth: each reply becomes exactly one of these cases.
     */
    sealed class Auth {
        /** Ring rejected the verification code. */
        object BadCode : Auth()

        /** HTTP 412: Ring wants a verification code. [prompt] is built from the
         *  reply's `tsv_state` and `phone`. */
        data class NeedsCode(val prompt: String) : Auth()

        /** Sign-in failed; [why] tells the user why. */
        data class Refused(val why: String) : Auth()

        /** Ring's code sender reports too many requests. */
        object TooManyCodes : Auth()

        /**
         * expiresIn is the reply's expires_in as given, or 3600 when that field is absent or not a
         * number.
         */
        data class Tokens(val access: String, val refresh: String, val expiresIn: Long) : Auth()
    }

    /** The message from a Ring error body: `error_description`, else `error`,
     *  else `message`. */
    fun error(body: String): String? = try {
        // A body that is not a JSON object throws here, and the catch turns that into null.
        val o = JSONObject(body)
        // optString gives an empty string for a missing key, so blank values fall through. error
        // is used only when it is a string, so an object there falls through to message. With all
        // three blank the result is null.
        o.optString("error_description").takeIf { it.isNotBlank() }
            ?: (o.opt("error") as? String)
            ?: o.optString("message").takeIf { it.isNotBlank() }
    } catch (e: Throwable) { null }

    /**
     * A body that is not JSON becomes an empty object, so the status alone decides. The checks run
     * in order: success first, then the too-many-requests description whatever the status, then
     * 400 codes, 412, 429 and the rest. For example, 400 with error "Verification Code invalid"
     * gives BadCode, while 400 with any other error gives the email-and-password refusal.
     */
    fun auth(code: Int, body: String): Auth {
        val o = try { JSONObject(body) } catch (e: Throwable) { JSONObject() }
        // The error value of any JSON type is turned into text, and a missing one becomes empty.
        val err = o.opt("error")?.toString().orEmpty()
        if (code in 200..299) {
            val access = o.optString("access_token")
            val refresh = o.optString("refresh_token")
            // A 2xx reply missing either token is refused rather than returned as Tokens with
            // blank strings.
            if (access.isBlank() || refresh.isBlank()) return Auth.Refused("Ring's reply was incomplete.")
            return Auth.Tokens(access, refresh, o.optLong("expires_in", 3600))
        }
        if (o.optString("error_description") == "too many requests from dependency service")
            return Auth.TooManyCodes
        if (code == 400 && err.startsWith("Verification Code")) return Auth.BadCode
        if (code == 412) {
            val state = o.optString("tsv_state")
            val phone = o.optString("phone")
            // totp is checked first and needs no phone. State "sms" with a phone reads "by text",
            // and any other state is written as given, so "email" reads "by email". If state or
            // phone is empty, the generic text is used.
            val prompt = if (state == "totp") "Type the code from your authenticator app."
                else if (state.isNotEmpty() && phone.isNotEmpty())
                    "Ring sent a code to $phone by ${if (state == "sms") "text" else state}. Type it to finish."
                else "Ring sent you a code by text or email. Type it to finish."
            return Auth.NeedsCode(prompt)
        }
        // 429 is checked before the generic 400/401 message.
        if (code == 429) return Auth.Refused("Ring says too many tries. Wait 10 minutes and try again.")
        // A 400 reaches here only when its error does not start with "Verification Code".
        if (code == 400 || code == 401) return Auth.Refused("Ring didn't accept that email and password.")
        return Auth.Refused("Ring refused the sign-in ($code).")
    }

    /** Body for opening a session: the hardware id and model. */
    fun session(hardwareId: String, name: String): JSONObject = JSONObject()
        .put("device", JSONObject()
            .put("hardware_id", hardwareId)
            .put("os", "android")
            .put("metadata", JSONObject().put("api_version", API_VERSION).put("device_model", name)))

    /** Body that registers this device's FCM push token with Ring. */
    fun pushToken(token: String, name: String): JSONObject = JSONObject().put("device", JSONObject()
        .put("os", "android")
        .put("push_notification_token", token)
        .put("metadata", JSONObject()
            .put("api_version", API_VERSION).put("device_model", name)
            .put("pn_dict_version", "2.0.0").put("pn_service", "fcm")))

    // ── getDevices ───────────────────────────────────────────────────────────

    /** A camera or doorbell from Ring's device list. */
    data class Device(
        val id: Long, val name: String, val kind: String, val doorbell: Boolean,
        /** Ring's location id for the device. */
        val location: String,
        /** The device reports a battery and is not wired. */
        val battery: Boolean,
        /** Ring reports the device's connection as offline. */
        val offline: Boolean,
        val liveOff: Boolean,
    )

    /**
     * Reads the four lists in a fixed order. A missing list is skipped. The first entry for an id
     * wins, so a device in both doorbots and authorized_doorbots keeps its doorbots entry.
     */
    fun devices(o: JSONObject): List<Device> {
        val out = ArrayList<Device>()
        fun add(key: String, doorbell: Boolean, kind: String? = null) {
            val arr = o.optJSONArray(key) ?: return
            for (i in 0 until arr.length()) {
                val d = arr.optJSONObject(i) ?: continue
                val k = d.optString("kind")
                // Only the "other" call passes a kind; the other lists take every entry.
                if (kind != null && k != kind) continue
                val id = d.optLong("id")
                // optLong gives 0 for a missing or non-numeric id, so those entries are skipped
                // along with duplicates.
                if (id <= 0 || out.any { it.id == id }) continue
                val settings = d.optJSONObject("settings") ?: JSONObject()
                // Any battery_life value except JSON null counts, including 0.
                val hasBatt = d.opt("battery_life").let { it != null && it != JSONObject.NULL }
                // Missing settings give an empty mode, which is not "wired", so a device with
                // battery_life counts as battery-powered.
                val mode = settings.optString("power_mode")
                out.add(Device(id,
                    d.optString("description").ifBlank { "Ring camera" }, k,
                    // a doorbell either by the list it is under or by its kind
                    doorbell || k.startsWith("doorbell") || k.startsWith("lpd") || k.startsWith("jbox"),
                    d.optString("location_id"),
                    hasBatt && mode != "wired",
                    d.optJSONObject("alerts")?.optString("connection") == "offline",
                    settings.optBoolean("live_view_disabled", false)))
            }
        }
        // Doorbell lists pass true, so every device under them is a doorbell whatever its kind.
        add("doorbots", true)
        add("authorized_doorbots", true)
        add("stickup_cams", false)
        // only ONVIF cameras from the mixed list
        add("other", false, "onvif_camera")
        return out
    }

    // ── push → Event ─────────────────────────────────────────────────────────

    /** A ding or motion event, from a push or from history. [snapshot] is the
     *  snapshot UUID a push may carry; history entries have none. */
    data class Event(
        val device: Long, val deviceName: String, val ding: String,
        val kind: String, val subtype: String, val snapshot: String?, val at: Long,
        /** The `e2ee_enabled` flag of the device in the push. */
        val e2ee: Boolean,
    )

    /** Decode Ring's notification payload after it was decrypted. Only ding and
     *  motion pushes become events; anything else gives null. */
    fun push(decrypted: String): Event? {
        val top = try { JSONObject(decrypted) } catch (e: Throwable) { return null }
        /**
         * Fields may sit under a "data" object or at the top level; both shapes are read the same
         * way.
         */
        val env = top.optJSONObject("data")?.takeIf { it.has("android_config") } ?: top
        /**
         * android_config may be an object or a JSON string. A missing config or category yields
         * null.
         */
        val category = pushField(env, "android_config")?.optString("category") ?: return null
        val kind = when (category) {
            CAT_DING -> "ding"
            CAT_MOTION -> "motion"
            else -> return null
        }
        /**
         * The data, device, event and ding objects are all required; any missing one drops the
         * push.
         */
        val data = pushField(env, "data") ?: return null
        val dev = data.optJSONObject("device") ?: return null
        val event = data.optJSONObject("event") ?: return null
        val ding = event.optJSONObject("ding") ?: return null

        /**
         * A missing, zero or negative device id drops the push.
         */
        val device = dev.optLong("id").takeIf { it > 0 } ?: return null
        /**
         * The ding id may be a number or a string, so it is read with toString; the literal "null"
         * that a JSON null prints as is rejected.
         */
        val id = ding.opt("id")?.toString()
            ?.takeIf { it.isNotBlank() && it != "null" } ?: return null
        // Without a detection type or subtype, the kind stands in.
        val subtype = ding.optString("detection_type").takeIf { it.isNotBlank() && it != "null" }
            ?: ding.optString("subtype").takeIf { it.isNotBlank() }
            ?: kind

        // Event time from created_at, else the analytics trigger time, else now.
        val at = runCatching { Instant.parse(ding.optString("created_at")).toEpochMilli() }.getOrNull()
            ?: pushField(env, "analytics")?.optLong("triggered_at")?.takeIf { it > 0 }
            ?: System.currentTimeMillis()

        /**
         * The UUID is kept as received, including anything after a colon.
         */
        val snapshot = pushField(env, "img")?.optString("snapshot_uuid")
            ?.takeIf { it.isNotBlank() }

        val deviceName = dev.optString("name")
        /**
         * e2ee is false when the device omits the flag.
         */
        val e2ee = dev.optBoolean("e2ee_enabled", false)
        return Event(device, deviceName, id, kind, subtype, snapshot, at, e2ee)
    }

    /** A field that may hold a JSON object or a JSON string; take either. */
    private fun pushField(data: JSONObject, key: String): JSONObject? = when (val v = data.opt(key)) {
        is JSONObject -> v
        is String -> runCatching { JSONObject(v) }.getOrNull()
        else -> null
    }

    /** The snapshot UUID without anything after its first colon. */
    fun cleanSnapshot(uuid: String): String = uuid.substringBefore(':')

    // ── history ──────────────────────────────────────────────────────────────

    /** Ding and motion events from a history reply; entries without an id or a
     *  parseable `created_at` are skipped. */
    fun history(o: JSONObject, device: Long, name: String): List<Event> {
        // A reply without an events array gives an empty list.
        val arr = o.optJSONArray("events") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.mapNotNull { e ->
            val kind = when (e.optString("kind")) { "ding" -> "ding"; "motion" -> "motion"; else -> return@mapNotNull null }
            // ding_id_str is preferred; otherwise ding_id of any type is turned into text.
            val id = e.optString("ding_id_str").ifBlank { e.opt("ding_id")?.toString().orEmpty() }
                .takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Unlike push, there is no fallback time here: an unparseable created_at drops the
            // entry.
            val at = runCatching { Instant.parse(e.optString("created_at")).toEpochMilli() }.getOrNull()
                ?: return@mapNotNull null
            // A person shows either as a boolean or string flag, or as a detection type.
            val cv = e.optJSONObject("cv_properties")
            // For example, person_detected set to "true", or detection_type "human", gives subtype
            // "human". History never yields "loitering", so ringSawPerson matches history events
            // only through "human".
            val human = cv?.opt("person_detected").let { it == true || it == "true" }
                || cv?.optString("detection_type") == "human"
            val subtype = if (human) "human" else kind
            // History events never carry a snapshot, and e2ee is always false here.
            Event(device, name, id, kind, subtype, null, at, e2ee = false)
        }
    }

    /** True for the subtypes in which Ring saw a person. */
    fun ringSawPerson(subtype: String) = subtype == "human" || subtype == "loitering"

    /** The recording URL, only if it is https. */
    fun recordingUrl(o: JSONObject): String? =
        o.optString("url").takeIf { it.startsWith("https://") }

    // ── live view (WebRTC) ───────────────────────────────────────────────────

    /** Body that starts a WebRTC live view of [device] with the SDP [offer]. */
    fun liveStart(session: String, device: Long, offer: String): JSONObject = JSONObject()
        .put("session_id", session)
        .put("device_id", device)
        .put("sdp", offer)
        .put("protocol", "webrtc")

    /** The answer SDP from the reply, if it looks like one. */
    fun liveAnswer(o: JSONObject): String? =
        o.optString("sdp").takeIf { it.startsWith("v=0") }
}
