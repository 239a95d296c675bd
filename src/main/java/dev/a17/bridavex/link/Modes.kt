/*
 * Keeps the catalogue of built-in and user-made modes and stores each mode's state in one private
 * preferences file, under keys prefixed with the mode id. It also turns the union of the active
 * modes' parts into the yes/no flags that other components query. set() is the only place that
 * switches a mode. It writes the state, journals real changes, hands out shared resources (machine
 * watcher, recorder), switches off modes that clash, and then calls refreshWatchers so each
 * component re-reads the flags. tick() must run periodically to enforce end times, schedules and
 * the automatic triggers. Custom modes are stored as a JSON array under "custom" and are parsed
 * again on every lookup.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Modes {
    /**
     * Each id is the stable string written to preferences and JSON, so renaming one orphans stored
     * custom modes; the label is shown to users and also builds the description of custom modes.
     */
    enum class Part(val id: String, val label: String) {
        SOUND("sound", "Loud-sound alerts"),
        SENSITIVE("sensitive", "Sensitive sound alerts"),
        PHOTO("photo", "A photo with each alert"),
        MOTION("motion", "Camera motion alerts"),
        LIGHT("light", "Lights-on alerts"),
        DOOR("door", "Door watch (magnet)"),
        TAMPER("tamper", "Alert if Defender is moved"),
        TRACKERS("trackers", "Tracker watch"),
        ROOMCHECK("roomcheck", "Room check when it starts"),
        RECORD("record", "Voice-activated recording"),
        PLACES("places", "Places in the journal"),
        MACHINE("machine", "Machine watch"),
        STORM("storm", "Power and outages, checked every minute"),
        SAVER("saver", "Battery saver"),
        MUTE("mute", "No sound alerts");

        companion object {
            /**
             * Returns null for an unknown id; callers use mapNotNull, so ["sound","bogus"] quietly
             * becomes {SOUND}.
             */
            fun of(id: String) = entries.firstOrNull { it.id == id }
        }
    }

    /**
     * Holds only the fixed description of a mode; whether it is on, since when and until when
     * lives in preferences keyed by id, and trigger is one of the strings matched in triggers().
     */
    data class Def(
        val id: String,
        val title: String,
        val what: String,
        val tag: String,
        val parts: Set<Part>,
        val custom: Boolean = false,
        /** automatic activation condition, if any */
        val trigger: String? = null,
        /** ends at the next 7:00 */
        val untilMorning: Boolean = false,
        /** default runtime in hours */
        val defaultHours: Int? = null,
        /** machine type for machine watch */
        val machineKind: MachineWatcher.Kind? = null,
    )

    /**
     * Order here is the order of all(), json and report; these ids are fixed key prefixes, and
     * only these modes are checked by triggers(). The numbers in the texts (7:00, 3 minutes, 2
     * hours, 25%) match nextMorning, noiseCooldownMs, defaultHours and the low-battery check.
     */
    val builtIns = listOf(
        Def(
            "night", "Night watch",
            "Loud sounds alert you with a 10-second clip and a photo. Ends by itself at 7:00.",
            "crescent_moon", setOf(Part.SOUND, Part.PHOTO, Part.LIGHT),
            untilMorning = true
        ),
        Def(
            "empty", "House empty",
            "Sound and power alerts, a photo with each sound, and lights-on alerts. Can turn on by itself when every watched phone has left.",
            "house", setOf(Part.SOUND, Part.PHOTO, Part.LIGHT),
            trigger = "empty"
        ),
        Def(
            "travel", "Travel",
            "Watches for trackers travelling with you, alerts on loud sounds, and checks the room's network when it starts. Can turn on by itself when Defender leaves home.",
            "luggage", setOf(Part.SOUND, Part.TRACKERS, Part.ROOMCHECK),
            trigger = "leavehome"
        ),
        Def(
            "print", "Print watch",
            "Watches the 3D printer: an alert with a photo when it stops (done or failed), and on crash sounds.",
            "printer", setOf(Part.MACHINE, Part.SOUND, Part.PHOTO),
            machineKind = MachineWatcher.Kind.PRINTER
        ),
        Def(
            "machine", "Machine watch",
            "Put Defender on the washer, dryer or dishwasher: an alert when it's done.",
            "basket", setOf(Part.MACHINE),
            machineKind = MachineWatcher.Kind.WASHER
        ),
        Def(
            "storm", "Storm watch",
            "For blackouts and hurricane season: power cuts checked every minute, outage reports, battery alerts at 50/30/20/10%, and nothing power-hungry. Can turn on by itself at a power cut.",
            "cloud_with_lightning", setOf(Part.STORM, Part.SAVER, Part.PLACES),
            trigger = "powercut"
        ),
        Def(
            "sentry", "Sentry",
            "The camera watches for movement and sends a photo; loud sounds and lights alert too. The camera stays on (green dot) and uses battery: best on a charger.",
            "eyes", setOf(Part.MOTION, Part.SOUND, Part.PHOTO, Part.LIGHT)
        ),
        Def(
            "baby", "Baby monitor",
            "More sensitive sound alerts (at most every 3 minutes) with a photo, and a voice-activated recording all night. Ends by itself at 7:00.",
            "baby", setOf(Part.SENSITIVE, Part.PHOTO, Part.RECORD),
            untilMorning = true
        ),
        Def(
            "meeting", "Meeting",
            "Records the conversation (only the parts with sound), mutes Defender's own sound alerts, and stops after 2 hours.",
            "speech_balloon", setOf(Part.RECORD, Part.MUTE),
            defaultHours = 2
        ),
        Def(
            "bag", "Bag guard",
            "Alerts you if Defender is picked up or moved: leave it with your bag at a café or on the beach. Loud sounds alert too.",
            "handbag", setOf(Part.TAMPER, Part.SOUND)
        ),
        Def(
            "door", "Door watch",
            "Stick a small magnet on a door or drawer and put Defender right next to it: an alert when it opens.",
            "door", setOf(Part.DOOR, Part.PHOTO)
        ),
        Def(
            "saver", "Battery saver",
            "Switches off everything except power and tracker alerts, to stretch the battery. Can turn on by itself at 25%.",
            "battery", setOf(Part.SAVER),
            trigger = "lowbattery"
        )
    )

    /**
     * Keys used: "<id>.on", ".since", ".until", ".auto", ".kind", ".trigger", ".siren", ".sched",
     * ".schedLast", plus "custom", "rec.by" and "empty.autoArm".
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("modes", Context.MODE_PRIVATE)

    /**
     * Any bad entry (missing id, title or parts) throws inside runCatching, and then the whole
     * list comes back empty, not just that entry.
     */
    fun customs(ctx: Context): List<Def> = runCatching {
        val arr = JSONArray(prefs(ctx).getString("custom", "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Read into a set, so duplicate part ids stored by createCustom collapse here.
            val parts = o.getJSONArray("parts").let { p ->
                (0 until p.length()).mapNotNull { Part.of(p.getString(it)) }.toSet()
            }
            val id = o.getString("id")
            // A stored kind is matched to the enum name in any letter case; if it is missing or
            // unknown and the mode has MACHINE, it falls back to WASHER, otherwise null. An empty
            // description becomes the joined labels, e.g. "Loud-sound alerts, Door watch
            // (magnet).".
            Def(
                id, o.getString("title"),
                o.optString("what").ifEmpty { parts.joinToString(", ") { it.label } + "." },
                "sparkles", parts, custom = true,
                machineKind = o.optString("kind").takeIf { it.isNotEmpty() }
                    ?.let { name -> MachineWatcher.Kind.entries.find { it.name.equals(name, true) } }
                    ?: if (Part.MACHINE in parts) MachineWatcher.Kind.WASHER else null
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Parses the custom JSON again on every call, and every flag below goes through active() and
     * so through this.
     */
    fun all(ctx: Context) = builtIns + customs(ctx)
    /**
     * The first match wins, and built-ins are listed before customs.
     */
    fun byId(ctx: Context, id: String) = all(ctx).find { it.id == id }

    /**
     * Any rejection throws Unavailable with a message for the user and writes nothing.
     */
    fun createCustom(ctx: Context, body: String): Report {
        val o = runCatching { JSONObject(body) }.getOrNull()
            ?: throw Unavailable("Send the mode as JSON.")
        // Trimmed, then cut to 24 characters; an empty or missing name is refused.
        val title = o.optString("name").trim().take(24)
        if (title.isEmpty()) throw Unavailable("Give the mode a name.")
        // Unknown ids are dropped, so ["foo"] gives an empty list and is refused below.
        val parts = o.optJSONArray("parts")?.let { p ->
            (0 until p.length()).mapNotNull { Part.of(p.getString(it)) }
        } ?: emptyList()
        if (parts.isEmpty()) throw Unavailable("Pick at least one thing for the mode to do.")
        val arr = JSONArray(prefs(ctx).getString("custom", "[]"))
        // The limit counts stored entries, so a 13th mode is refused.
        if (arr.length() >= 12) throw Unavailable("That's 12 modes of your own already: delete one first.")
        // "c" followed by six hex digits from three random bytes; %02x prints a negative byte as
        // its unsigned value, so bytes 0a, ff, 3c give "c0aff3c".
        val id = "c" + ByteArray(3).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        // The kind string is stored as given and only matched against the enum when customs()
        // reads it.
        arr.put(JSONObject().put("id", id).put("title", title)
            .put("parts", JSONArray(parts.map { it.id }))
            .apply {
                o.optString("kind").takeIf { it.isNotEmpty() }?.let { put("kind", it) }
            })
        // Preferences apply() updates the in-memory values at once, so json(ctx) on the next line
        // already lists the new mode.
        prefs(ctx).edit().putString("custom", arr.toString()).apply()
        return Report("✨ “$title” added to your modes.", json(ctx).put("id", id))
    }

    /**
     * Switches the mode off through set() before removing it, so the machine watcher, the recorder
     * and the other watchers are released first.
     */
    fun deleteCustom(ctx: Context, id: String): Report {
        val def = byId(ctx, id)
        // Unknown ids and built-in ids get the same refusal.
        if (def == null || !def.custom) throw Unavailable("Only your own modes can be deleted.")
        if (isOn(ctx, def)) set(ctx, def, false)
        val arr = JSONArray(prefs(ctx).getString("custom", "[]"))
        // Keeps every stored entry whose id differs, so the list is rewritten without that mode.
        val kept = (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.getString("id") != id }
        // Its schedule keys go with it, so tick() no longer schedules a mode that has been
        // removed.
        prefs(ctx).edit().putString("custom", JSONArray(kept).toString())
            .remove("$id.sched").remove("$id.schedLast").apply()
        return Report("Deleted “${def.title}”.", json(ctx))
    }

    /**
     * A mode that was never set reads as off, with since 0 and until 0, and until 0 means no end
     * time.
     */
    fun isOn(ctx: Context, d: Def) = prefs(ctx).getBoolean("${d.id}.on", false)
    fun since(ctx: Context, d: Def) = prefs(ctx).getLong("${d.id}.since", 0L)
    fun until(ctx: Context, d: Def) = prefs(ctx).getLong("${d.id}.until", 0L)
    /**
     * True only when the last switch-on was set(..., auto = true); schedules and triggers switch
     * off only modes they switched on.
     */
    private fun byAuto(ctx: Context, d: Def) = prefs(ctx).getBoolean("${d.id}.auto", false)
    fun active(ctx: Context) = all(ctx).filter { isOn(ctx, it) }
    /**
     * Union of the parts of every active mode; e.g. Night (SOUND, PHOTO, LIGHT) plus Battery saver
     * gives lightWatch false, because SAVER vetoes it.
     */
    private fun parts(ctx: Context) = active(ctx).flatMap { it.parts }.toSet()

    /** El activador automático de este modo está puesto. */
    fun trigger(ctx: Context, d: Def) = d.trigger != null &&
            (prefs(ctx).getBoolean("${d.id}.trigger", false) ||
                    // House empty also honours empty.autoArm
                    (d.id == "empty" && prefs(ctx).getBoolean("empty.autoArm", false)))

    /**
     * trigger() for "empty" also reads empty.autoArm, so both keys are written together; clearing
     * only ".trigger" would leave it armed.
     */
    fun setTrigger(ctx: Context, d: Def, on: Boolean) {
        // The first apply is Kotlin's scope function that adds the extra put; the trailing apply()
        // is the Editor call that saves.
        prefs(ctx).edit().putBoolean("${d.id}.trigger", on).apply {
            if (d.id == "empty") putBoolean("empty.autoArm", on)
        }.apply()
    }

    /** Modes with tamper, door or motion parts can sound a siren. */
    fun canSiren(d: Def) = d.parts.any { it == Part.TAMPER || it == Part.DOOR || it == Part.MOTION }
    /**
     * Bag guard defaults to true until set; a mode without TAMPER, DOOR or MOTION reads false
     * whatever is stored.
     */
    fun sirenOn(ctx: Context, d: Def) = canSiren(d) && prefs(ctx).getBoolean("${d.id}.siren", d.id == "bag")
    fun setSiren(ctx: Context, d: Def, on: Boolean) =
        prefs(ctx).edit().putBoolean("${d.id}.siren", on).apply()

    /**
     * first{} would throw if "empty" were missing; it is always in builtIns.
     */
    fun autoEmpty(ctx: Context) = trigger(ctx, builtIns.first { it.id == "empty" })
    fun setAutoEmpty(ctx: Context, on: Boolean) = setTrigger(ctx, builtIns.first { it.id == "empty" }, on)

    // --- What each part means in practice ---
    private fun quiet(ps: Set<Part>) = Part.MUTE in ps || Part.SAVER in ps
    /**
     * Needs SOUND or SENSITIVE in some active mode and no MUTE or SAVER in any of them; e.g. Night
     * plus Meeting gives false.
     */
    fun needsNoise(ctx: Context) = parts(ctx).let {
        (Part.SOUND in it || Part.SENSITIVE in it) && !quiet(it)
    }
    fun soundAllowed(ctx: Context) = !quiet(parts(ctx))
    fun wantsPhoto(ctx: Context) = Part.PHOTO in parts(ctx)
    fun trackerWatch(ctx: Context) = Part.TRACKERS in parts(ctx)
    /**
     * Battery saver vetoes the camera even when Sentry is on.
     */
    fun motionCam(ctx: Context) = parts(ctx).let { Part.MOTION in it && Part.SAVER !in it }
    fun lightWatch(ctx: Context) = parts(ctx).let { Part.LIGHT in it && Part.SAVER !in it }
    fun doorWatch(ctx: Context) = Part.DOOR in parts(ctx)
    fun tamperWatch(ctx: Context) = Part.TAMPER in parts(ctx)
    fun wantsPlaces(ctx: Context) = Part.PLACES in parts(ctx)
    fun saver(ctx: Context) = Part.SAVER in parts(ctx)
    fun storm(ctx: Context) = Part.STORM in parts(ctx)

    /** Sensitive sound alerts lower the threshold to at most -28 dB. */
    fun noiseDb(ctx: Context) = AlertSettings.noiseDb(ctx).let {
        // Picks the lower value: a setting of -20 becomes -28, and -35 stays -35.
        if (Part.SENSITIVE in parts(ctx)) minOf(it, -28) else it
    }

    /**
     * 3 minutes with sensitive alerts, otherwise 10 minutes.
     */
    fun noiseCooldownMs(ctx: Context) =
        if (Part.SENSITIVE in parts(ctx)) 3 * 60_000L else 10 * 60_000L

    /** Battery levels (%) that raise an alert. */
    fun batteryMarks(ctx: Context): List<Int> =
        if (storm(ctx)) listOf(50, 30, 20, 10) else listOf(20, 10)

    /** Area scan interval in minutes. */
    fun areaScanMinutes(ctx: Context) = when {
        // Storm watch also has SAVER, so STORM is checked first; in the other order, Storm would
        // give 0 instead of 1.
        storm(ctx) -> 1
        // 0 is returned when only the saver is on.
        saver(ctx) -> 0
        else -> 3
    }

    // --- Turning modes on and off ---
    fun set(
        ctx: Context,
        d: Def,
        on: Boolean,
        auto: Boolean = false,
        kind: String? = null,
        hours: Int? = null
    ): String {
        // Uses the application context, because it is kept by the room-check thread and passed to
        // other components.
        val app = ctx.applicationContext
        // Read before anything is written; it limits journalling and the since stamp to a real
        // off-to-on change, and starts the room check only then.
        val was = isOn(app, d)
        // An explicit kind is matched in any letter case and an unknown one falls back to the
        // mode's default; modes without MACHINE get null.
        val machineKind = if (Part.MACHINE in d.parts) {
            kind?.let { k -> MachineWatcher.Kind.entries.find { it.name.equals(k, true) } }
                ?: d.machineKind
        } else null
        // Off gives 0. untilMorning wins over hours, then the given hours, then defaultHours, and
        // otherwise 0 means open-ended. E.g. Meeting at 14:00 with no hours ends at 16:00; with
        // hours = 1 it ends at 15:00.
        val endsAt = if (!on) 0L
        else if (d.untilMorning) nextMorning()
        else hours?.let { System.currentTimeMillis() + it * 3_600_000L }
            ?: d.defaultHours?.let { System.currentTimeMillis() + it * 3_600_000L }
            ?: 0L

        // Switching a mode that is already on (to change kind or hours) keeps its start time; auto
        // is stored as true only while the mode is on.
        prefs(app).edit()
            .putBoolean("${d.id}.on", on)
            .putLong("${d.id}.since", if (on && !was) System.currentTimeMillis() else since(app, d))
            .putLong("${d.id}.until", endsAt)
            .putBoolean("${d.id}.auto", on && auto)
            .apply { if (machineKind != null) putString("${d.id}.kind", machineKind.name) }
            .apply()
        Log.i("BridavexLink", "mode ${d.id}: ${if (on) "on" else "off"}" + if (auto) " (auto)" else "")
        // The journal gets an entry only on a real change, not when a mode is set to the state it
        // already has.
        if (on != was) Journal.add(
            app, "mode", d.title + " " + if (on) "on" else "off",
            if (auto) "by itself" else null
        )

        // Extra sentences from clashes and the recorder, added after the main reply.
        val notes = mutableListOf<String>()

        // Machine watch: only one at a time
        if (Part.MACHINE in d.parts) {
            // This mode's on state is already written, so when another machine mode is switched
            // off here, its own check finds a machine mode still on and does not stop the watcher.
            // The start call below then sets the new kind.
            if (on && machineKind != null) {
                all(app).filter { it.id != d.id && Part.MACHINE in it.parts && isOn(app, it) }
                    .forEach { set(app, it, false) }
                MachineWatcher.start(app, machineKind)
            } else if (!on && all(app).none { Part.MACHINE in it.parts && isOn(app, it) }) {
                MachineWatcher.stop(app)
            }
        }

        // Room check runs once when the mode turns on.
        if (on && !was && Part.ROOMCHECK in d.parts) {
            // Runs on its own thread, so set returns without waiting; the result arrives
            // separately.
            Thread({ RoomCheck.run(app) }, "bridavex-roomcheck").start()
        }

        // Recording: start only if nothing records yet; stop only if this mode started it
        // and no other active mode records
        if (Part.RECORD in d.parts) {
            // If something is already recording, this mode does not claim rec.by, so switching it
            // off later leaves that recording running.
            if (on && Recorder.active == null) {
                Recorder.start(app, true)
                prefs(app).edit().putString("rec.by", d.id).apply()
            } else if (!on && prefs(app).getString("rec.by", null) == d.id &&
                active(app).none { Part.RECORD in it.parts }
            ) {
                // Reached only if this mode started the recording and no active mode records any
                // more; the stop result is added to the reply.
                notes += Recorder.stop().text
                prefs(app).edit().remove("rec.by").apply()
            } else if (!on && prefs(app).getString("rec.by", null) == d.id) {
                // Another active mode still records, so it takes over the recording.
                prefs(app).edit().putString("rec.by", active(app).first { Part.RECORD in it.parts }.id).apply()
            }
        }

        // Battery saver turns off other modes with motion or sensitive sound
        if (on && Part.SAVER in d.parts) {
            // Storm watch also carries SAVER, so switching it on also switches off Sentry, Baby
            // monitor and any custom mode with motion or sensitive sound.
            all(app).filter {
                isOn(app, it) && it.id != d.id &&
                        (Part.MOTION in it.parts || Part.SENSITIVE in it.parts)
            }.forEach {
                set(app, it, false)
                notes += "${it.title} turned off to save battery."
            }
        }

        // Runs after every write and clash, so the components see the final set; the nested set
        // calls above each refresh as well.
        refreshWatchers(app)
        // Each warning starts with a space because it is appended straight after the main message.
        val pending = buildString {
            if (on && (Part.SOUND in d.parts || Part.SENSITIVE in d.parts ||
                    Part.RECORD in d.parts) && !LinkState.micReady)
                append(" The mic is paused on Defender (it restarted): open the app on it once so sound works.")
            if (on && Part.MOTION in d.parts && !LinkState.camReady)
                append(" The camera is paused on Defender: open the app on it once.")
        }

        // Night, Baby and Meeting show their computed end time; custom modes get the generic list
        // of parts.
        val msg = if (!on) "${d.title} off." else buildString {
            append(when (d.id) {
                "night" -> "🌙 Night watch on until ${hhmm.format(Date(endsAt))}. " +
                        "Loud sounds alert you with a clip${if (LinkState.camReady) " and a photo" else ""}, and so do lights turning on."
                "empty" -> "🏠 House empty on. Sound, power and lights-on alerts${if (LinkState.camReady) ", with a photo for each sound" else ""}."
                "travel" -> "🧳 Travel on. Watching for trackers, and checking this room's network now: the result arrives as an alert."
                "print" -> "🖨 Print watch on. You'll get an alert with a photo when the printer stops."
                "machine" -> "🧺 Machine watch on (${machineKind?.label?.lowercase() ?: "machine"}). " +
                        "Leave Defender on top of it; you'll get an alert when it's done."
                "storm" -> "⛈ Storm watch on. Power cuts checked every minute, battery alerts at 50/30/20/10%, places noted, everything else paused to save battery."
                "sentry" -> "🛡 Sentry on. The camera watches for movement (green dot on Defender) and sends a photo. Best on a charger."
                "baby" -> "👶 Baby monitor on until ${hhmm.format(Date(endsAt))}: sensitive sound alerts with a photo, and recording the parts with sound."
                "meeting" -> "🎙 Meeting on until ${hhmm.format(Date(endsAt))}: recording the parts with sound, sound alerts muted."
                "bag" -> "👜 Bag guard on. If Defender is picked up or moved, you'll know" +
                        (if (sirenOn(app, d)) ", and it sounds a siren" else "") + "."
                "door" -> "🚪 Door watch on. It learns the magnet's position now: keep the door closed for a few seconds."
                "saver" -> "🔋 Battery saver on. Only power and tracker alerts stay on."
                else -> "✨ ${d.title} on: ${d.parts.joinToString(", ") { it.label.lowercase() }}."
            })
            append(pending)
        }
        // The main message comes first, then the notes, joined with spaces.
        return (listOf(msg) + notes).joinToString(" ")
    }

    /** Reconciles watchers with the active modes. */
    fun refreshWatchers(ctx: Context) {
        // Called after every change; each component below reads the flags above again, so this one
        // call passes a change on to all of them.
        BlinkLink.modesChanged(ctx)
        AlertsEngine.refreshNoise(ctx)
        BleWatch.refresh(ctx)
        Sentry.refresh(ctx)
        SensorWatch.refresh(ctx)
        LinkService.refreshNotification(ctx)
        HomeBridge.modesChanged(ctx)
    }

    /**
     * A getter, so each use builds a new SimpleDateFormat; that class is not thread-safe, and tick
     * and set may run on different threads.
     */
    private val hhmm get() = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Local time: at 06:59 this gives today 07:00, and at 07:00 or later tomorrow 07:00; e.g.
     * Monday 23:15 gives Tuesday 07:00.
     */
    private fun nextMorning(): Long = Calendar.getInstance().apply {
        if (get(Calendar.HOUR_OF_DAY) >= 7) add(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, 7)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    // --- Schedule (on/off within a time window) ---
    fun schedule(ctx: Context, d: Def): JSONObject? =
        prefs(ctx).getString("${d.id}.sched", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * A body that is not JSON, or has no "on", clears the schedule.
     */
    fun setSchedule(ctx: Context, d: Def, body: String): Report {
        val o = runCatching { JSONObject(body) }.getOrNull()
        if (o == null || !o.has("on")) {
            prefs(ctx).edit().remove("${d.id}.sched").remove("${d.id}.schedLast").apply()
            return Report("${d.title}: no schedule.", json(ctx))
        }
        // Accepts 24-hour HH:mm from 00:00 to 23:59; "7:00" is refused because the hour needs two
        // digits.
        val time = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
        val from = o.getString("on")
        if (!time.matches(from)) throw Unavailable("Times look like 23:00.")
        // optString gives "" when "off" is missing, and "" fails the pattern, so an end time is
        // required.
        val to = o.optString("off")
        if (!time.matches(to)) throw Unavailable("Times look like 07:00.")
        val arr = o.optJSONArray("days")
        // Days use ISO numbering, 1 = Monday to 7 = Sunday; out-of-range values are dropped, and
        // an empty or missing list means every day.
        val days = arr?.let { (0 until it.length()).map(it::getInt).filter { d -> d in 1..7 } }
            ?.takeIf { it.isNotEmpty() } ?: listOf(1, 2, 3, 4, 5, 6, 7)
        // Clearing schedLast makes the next tick act on the new window even if inside or outside
        // matches the old result.
        prefs(ctx).edit()
            .putString("${d.id}.sched", JSONObject().put("on", from).put("off", to)
                .put("days", JSONArray(days)).toString())
            .remove("${d.id}.schedLast").apply()
        val names = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
        // E.g. [1, 3, 5] reads "Mon Wed Fri".
        val dtxt = if (days.size == 7) "every day" else days.joinToString(" ") { names[it - 1] }
        return Report("⏰ ${d.title} will turn on at $from and off at $to, $dtxt.", json(ctx))
    }

    /**
     * Relies on the validated HH:mm form: "23:30" gives 23 * 60 + 30 = 1410.
     */
    private fun windowMinutes(s: String) = s.substring(0, 2).toInt() * 60 + s.substring(3, 5).toInt()

    /**
     * When on < off, the window lies within one listed day. Otherwise it crosses midnight, and the
     * part after midnight belongs to the previous day's entry. E.g. 23:00 to 07:00 with days [5]:
     * Friday 23:30 and Saturday 02:00 are inside, Saturday 23:30 is not. Equal times, e.g. 08:00
     * to 08:00, cover 24 hours from the listed day.
     */
    fun inWindow(s: JSONObject, now: Calendar): Boolean {
        val on = windowMinutes(s.getString("on"))
        val off = windowMinutes(s.getString("off"))
        val days = s.getJSONArray("days").let { a -> (0 until a.length()).map(a::getInt) }
        val min = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val today = windowIso(now)
        val yesterday = if (today == 1) 7 else today - 1
        return if (on < off) today in days && min in on until off
        else (today in days && min >= on) || (yesterday in days && min < off)
    }

    /**
     * Calendar counts Sunday = 1 to Saturday = 7; Sunday gives (1 + 5) % 7 + 1 = 7, Monday gives 1
     * and Saturday gives 6.
     */
    private fun windowIso(c: Calendar) = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1

    /** Enforces expiry, schedules and automatic triggers. */
    fun tick(ctx: Context) {
        // Read once, so the end-time check and the triggers use the same moment.
        val now = System.currentTimeMillis()
        // set() here can switch other modes too, so each check below reads isOn fresh from
        // preferences.
        all(ctx).forEach { d ->
            // expiry
            if (isOn(ctx, d) && until(ctx, d) in 1..now) {
                set(ctx, d, false)
                // The morning message says 7:00 because nextMorning always aims at 07:00.
                if (d.untilMorning)
                    Ntfy.send(ctx, "Good morning", "${d.title} ended at 7:00.", 1, listOf("sunrise"))
            }
            // Machine watch ends once the machine is finished
            if (isOn(ctx, d) && Part.MACHINE in d.parts &&
                MachineWatcher.state == MachineWatcher.State.FINISHED
            ) set(ctx, d, false)
            // schedule by time
            schedule(ctx, d)?.let { s ->
                val inside = inWindow(s, Calendar.getInstance())
                // Acts only when inside or outside changes from the last tick, so a manual off
                // inside the window is not undone on every tick.
                val last = prefs(ctx).getString("${d.id}.schedLast", null)
                if (last == inside.toString()) return@let
                // Stored before acting, so the same change is never handled twice.
                prefs(ctx).edit().putString("${d.id}.schedLast", inside.toString()).apply()
                // Switched on as automatic, so the end of the window can switch it off; a mode the
                // user switched on stays on.
                if (inside && !isOn(ctx, d)) {
                    set(ctx, d, true, auto = true)
                    Ntfy.send(ctx, "${d.title} on", "On schedule, until ${s.getString("off")}.", 2, listOf(d.tag))
                } else if (!inside && isOn(ctx, d) && byAuto(ctx, d)) {
                    // manual activations outlast the window
                    set(ctx, d, false)
                }
            }
        }
        // Runs after the schedules with the same now.
        triggers(ctx, now)
    }

    /** Automatic activation conditions for armed modes. */
    private fun triggers(ctx: Context, now: Long) {
        // Only built-ins are checked, and only those armed through trigger().
        builtIns.filter { trigger(ctx, it) }.forEach { d ->
            when (d.trigger) {
                "lowbattery" -> {
                    // A null receiver returns the last battery broadcast without registering
                    // anything. E.g. level 37 of scale 50 gives 74%; scale is at least 1, and a
                    // missing broadcast counts as 100%.
                    val b = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                    val pct = b?.let { it.getIntExtra("level", 100) * 100 /
                            it.getIntExtra("scale", 100).coerceAtLeast(1) } ?: 100
                    // Any non-zero plugged value counts as charging.
                    val charging = (b?.getIntExtra("plugged", 0) ?: 0) != 0
                    // Switches on at 25% or lower while unplugged; charging switches it off only
                    // when it was switched on automatically.
                    if (!charging && pct <= 25 && !isOn(ctx, d)) {
                        set(ctx, d, true, auto = true)
                        Ntfy.send(ctx, "Battery saver on",
                            "Defender is at $pct%: only power and tracker alerts stay on until it's charging.",
                            3, listOf("battery"))
                    } else if (charging && isOn(ctx, d) && byAuto(ctx, d)) {
                        set(ctx, d, false)
                    }
                }
                "empty" -> if (PresenceWatcher.atHome(ctx)) {
                    // When the phone fence has a state, the person with the fence's ip is left out
                    // of the presence list, so that phone is counted once, through the fence
                    // status.
                    val fence = PhoneFence.state(ctx)
                    val people = PresenceWatcher.people(ctx)
                        .filterNot { fence != null && it.ip == PhoneFence.ip(ctx) }
                    // With nobody to judge, return@forEach skips to the next mode.
                    if (people.isEmpty() && fence == null) return@forEach
                    // All "away" switches the mode on; any "home" switches it off if it was
                    // switched on automatically; other statuses leave it alone.
                    val statuses = people.map { PresenceWatcher.status(it.ip) } + listOfNotNull(fence)
                    val everyoneAway = statuses.all { it == "away" }
                    if (everyoneAway && !isOn(ctx, d)) {
                        set(ctx, d, true, auto = true)
                        Ntfy.send(ctx, "House empty: watching",
                            if (people.isEmpty())
                                "You left home, so Defender turned on sound and power alerts."
                            else "Everyone has left, so Defender turned on sound and power alerts.",
                            3, listOf("house"))
                    } else if (statuses.any { it == "home" } &&
                        isOn(ctx, d) && byAuto(ctx, d)) set(ctx, d, false)
                }
                "powercut" -> {
                    // On at a power cut; off only after two hours with power back
                    val dark = PowerWatch.cutSince > 0
                    // Any sign of a cut clears the steady-power count and switches the mode on.
                    if (dark || PowerSense.handling() || PowerSense.areaDark()) {
                        stormClear = 0
                        // Switching on this way does not check byAuto, so a Storm watch the user
                        // switched on is only kept on.
                        if (!isOn(ctx, d)) set(ctx, d, true, auto = true)
                    } else if (isOn(ctx, d) && byAuto(ctx, d)) {
                        // two hours of steady power before turning off
                        if (stormClear == 0L) stormClear = now
                        else if (now - stormClear > 2 * 60 * 60_000L) {
                            set(ctx, d, false)
                            // E.g. power returns at 10:00: stormClear becomes 10:00, and the first
                            // tick after 12:00 switches the mode off.
                            stormClear = 0
                        }
                    }
                }
                "leavehome" -> {
                    // Needs a known home network; with none set, Travel never switches on by
                    // itself.
                    val away = Home.ssid(ctx) != null && !Home.atHome(ctx)
                    // Counts as moving if the last movement was under 30 minutes ago, e.g. 11:40
                    // when now is 12:00.
                    val moving = Motion.lastMovedAt > now - 30 * 60_000L
                    if (away && moving && !isOn(ctx, d)) set(ctx, d, true, auto = true)
                    else if (Home.atHome(ctx) && isOn(ctx, d) && byAuto(ctx, d)) set(ctx, d, false)
                }
            }
        }
    }

    /**
     * When steady power returned, or 0 while not counting; it is not saved, so a restart begins
     * the two hours again.
     */
    @Volatile
    private var stormClear = 0L

    /** Phone fence crossed: arriving home turns House empty off; otherwise the triggers are re-checked. */
    fun fenceChanged(ctx: Context, arrived: Boolean) {
        // Arriving switches House empty off even when the user switched it on, unlike the other
        // automatic offs.
        val h = builtIns.first { it.id == "empty" }
        // Needs both the arrival and PresenceWatcher.atHome before switching it off.
        if (arrived && isOn(ctx, h) && PresenceWatcher.atHome(ctx)) {
            set(ctx, h, false)
            // Sent only when House empty was switched off on arrival; the other branch re-checks
            // all armed triggers.
            Ntfy.send(ctx, "Welcome home", "House empty is off: you're almost home.", 1, listOf("house"))
        } else if (trigger(ctx, h)) triggers(ctx, System.currentTimeMillis())
    }

    // --- JSON state ---
    fun json(ctx: Context): JSONObject =
        JSONObject()
            .put("modes", JSONArray(all(ctx).map { d ->
                JSONObject()
                    .put("id", d.id)
                    .put("title", d.title)
                    .put("what", d.what)
                    .put("on", isOn(ctx, d))
                    .put("since", since(ctx, d))
                    .put("until", until(ctx, d))
                    .put("auto", byAuto(ctx, d))
                    .put("custom", d.custom)
                    .put("parts", JSONArray(d.parts.map { it.id }))
                    .put("schedule", schedule(ctx, d) ?: JSONObject.NULL)
                    .put("trigger", d.trigger?.let { t ->
                        JSONObject().put("kind", t).put("on", trigger(ctx, d))
                            .put("label", triggerLabel(t))
                    } ?: JSONObject.NULL)
                    .put("kind", prefs(ctx).getString("${d.id}.kind", null)
                        ?: d.machineKind?.name ?: JSONObject.NULL)
                    .put("hours", d.defaultHours ?: JSONObject.NULL)
                    .put("siren", if (canSiren(d)) sirenOn(ctx, d) else JSONObject.NULL)
            }))
            .put("autoEmpty", autoEmpty(ctx))
            .put("autoEmptyReady", PresenceWatcher.people(ctx).isNotEmpty() ||
                    PhoneFence.state(ctx) != null)
            .put("fence", PhoneFence.state(ctx) ?: JSONObject.NULL)
            .put("parts", JSONArray(Part.entries.map {
                // The full list of parts, so a client can offer every choice when building a
                // custom mode.
                JSONObject().put("id", it.id).put("label", it.label)
            }))
            .put("machine", JSONObject()
                .put("state", MachineWatcher.state.name.lowercase())
                .put("kind", MachineWatcher.kind.name.lowercase())
                .put("runningSince", MachineWatcher.runningSince))

    /**
     * An unknown trigger string is returned as it is.
     */
    private fun triggerLabel(t: String) = when (t) {
        "lowbattery" -> "On by itself at 25% battery"
        "empty" -> "On by itself when everyone has left home"
        "powercut" -> "On by itself at a power cut"
        "leavehome" -> "On by itself when Defender leaves home"
        else -> t
    }

    /**
     * Lists each active mode with its start time, and its end time when until is set.
     */
    fun report(ctx: Context): Report {
        val on = active(ctx)
        // until 0 means open-ended, so no " until" is added.
        val text = if (on.isEmpty()) "No modes on." else on.joinToString("\n") { d ->
            "${d.title} on since ${hhmm.format(Date(since(ctx, d)))}" +
                    until(ctx, d).let { if (it > 0) " until ${hhmm.format(Date(it))}" else "" }
        }
        // The same JSON state as every other reply, beside the text.
        return Report(text, json(ctx))
    }
}
