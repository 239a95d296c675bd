/*
 * Asks a cloud judge whether a home guard's alert really needs its owner and keeps every verdict
 * in an append-only JSON-lines log in the app's files. judge filters alerts, builds a plain-text
 * picture of the home with state, pairs it with the questions and sends both through Cloud.jev on
 * a single background thread. answered, observe and decision, report and falseAlarms read that
 * same log back, matching records by alert id. Every write takes the ContextLayer lock, so lines
 * from the executor and from callers' threads never interleave. trial runs the same judging once
 * and keeps nothing.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log
import dev.a17.bridavex.Readiness
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object ContextLayer {
    private const val TAG = "BridavexLink"
    /**
     * One worker thread, so judged records reach the log in the order judge was called.
     */
    private val exec = Executors.newSingleThreadExecutor()
    /**
     * Event kinds treated as power-related; judge also spots power alerts by words in the title.
     */
    private val POWER_EVENTS = setOf("unplugged", "powercut", "power", "charging", "outage", "wifi")

    // Judges alarms, attention alerts and power alerts in the background,
    // skipping tests and "Still waiting" reminders, and appends the verdict to the log.
    fun judge(
        ctx: Context, id: String, title: String, message: String,
        level: Signals.Level, event: String?, media: String? = null,
    ) {
        // Nothing is judged or logged while enabled is false.
        if (!enabled(ctx)) return
        // A title such as "Charger unplugged" counts as power-related even when its level is
        // neither ALARM nor ATTENTION, so it is still judged.
        val plugging = event in POWER_EVENTS ||
            title.contains("power", true) || title.contains("unplugged", true) ||
            title.contains("charging", true)
        if (level != Signals.Level.ALARM && level != Signals.Level.ATTENTION && !plugging) return
        if (title.startsWith("Test") || title.startsWith("Still waiting")) return
        val app = ctx.applicationContext
        // The cloud call and file write happen off the caller's thread; any failure is only logged
        // by its class name and the alert goes on unaffected.
        exec.execute {
            runCatching {
                val rec = decide(app, id, title, message, level, event, plugging)
                if (media != null) rec.put("media", media)
                // message and power are stored so observe can judge the same alert again from the
                // log alone.
                rec.put("message", message).put("power", plugging)
                // Locks on the object itself, the same monitor answered and observe take, so whole
                // lines are appended.
                synchronized(ContextLayer) {
                    file(app).appendText(rec.toString() + "\n")
                }
                Log.i(TAG, "context: judged ${event ?: "alert"} in ${rec.optLong("ms")} ms" +
                    rec.optString("err").let { if (it.isEmpty()) "" else " ($it)" })
            }.onFailure { Log.w(TAG, "context: ${it.javaClass.simpleName}") }
        }
    }

    /**
     * Builds one log record: the state text, the time the cloud call took, and either the judge's
     * answers or an error.
     */
    private fun decide(
        app: Context, id: String, title: String, message: String,
        level: Signals.Level, event: String?, power: Boolean,
        pretend: String? = null, observed: String? = null, facts: String? = null,
    ): JSONObject {
        // facts replaces the freshly gathered state when observe re-judges; pretend and observed
        // add one line each after it.
        val state = (facts ?: state(app, title, message, level, event)) +
            (if (pretend == null) "" else "For this test, assume instead: $pretend\n") +
            (if (observed == null) "" else "The owner's iPhone examined this alert's photo " +
                "or sound privately, on the phone, and reported only this: $observed\n")
        // stamp is taken just before Cloud.jev, so "ms" measures only the round trip to the judge.
        val stamp = System.currentTimeMillis()
        val answered = Cloud.jev(JSONObject().put("state", state).put("questions", questions(app, power)))
        val rec = JSONObject().put("id", id).put("t", stamp).put("event", event ?: JSONObject.NULL)
            .put("level", level.name.lowercase()).put("title", scrub(app, title))
            .put("ms", System.currentTimeMillis() - stamp).put("state", state)
        when {
            // A null reply is recorded as "unreachable"; a reply carrying "err" keeps that text;
            // otherwise answers, defaulting to an empty object.
            answered == null -> rec.put("err", "unreachable")
            answered.has("err") -> rec.put("err", answered.optString("err"))
            else -> rec.put("answers", answered.optJSONObject("answers") ?: JSONObject())
        }
        return rec
    }

    // A dry run: judged right now and written to no log.
    fun trial(ctx: Context, title: String, message: String, event: String?,
              level: Signals.Level, pretend: String?): Report {
        // Unlike judge, only the event kind decides whether the power question is asked, not the
        // title.
        val power = event in POWER_EVENTS
        val app = ctx.applicationContext
        val rec = decide(app, "trial", title, message, level, event, power, pretend)
        // The message is the error text when there is one, otherwise "Judged.".
        return Report(rec.optString("err").ifEmpty { "Judged." }, rec)
    }

    // Logs how the owner answered an alert, once there is a log at all.
    fun answered(ctx: Context, id: String, kind: String) {
        // Answers are recorded only once a log exists, so tapping an alert never starts a log on
        // its own.
        if (!file(ctx).exists()) return
        exec.execute {
            synchronized(ContextLayer) {
                file(ctx).appendText(JSONObject().put("answer", id).put("kind", kind)
                    .put("t", System.currentTimeMillis()).toString() + "\n")
            }
        }
    }

    fun enabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("enabled", true) && !Protected.on(ctx)
    fun setEnabled(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("enabled", on).apply()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("context", Context.MODE_PRIVATE)
    private fun file(ctx: Context) = File(ctx.filesDir, "context-log.jsonl")

    // The plain-text facts about the home that go with the alert to the judge.
    private fun state(ctx: Context, title: String, message: String, level: Signals.Level, event: String?): String {
        val now = System.currentTimeMillis()
        val df = SimpleDateFormat("EEEE HH:mm", Locale.US)
        val people = PresenceWatcher.people(ctx)
        val home = people.filter { PresenceWatcher.status(it.ip) == "home" }
        val recent = people.mapNotNull { p ->
            PresenceWatcher.since(p.ip)?.takeIf { PresenceWatcher.status(p.ip) == "home" && now - it < 900_000L }
        }
        // A null receiver returns the last sticky battery broadcast without registering anything.
        val battery = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        // A level of 45 on a scale of 50 gives 90; the scale is held at 1 or more so a zero scale
        // can't divide by zero.
        val pct = battery?.let {
            it.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 /
                it.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
        }
        val ip = lanInfo(ctx)
        // The latest link use that came neither from the cloud nor from a 100.x address
        val lastLink = LinkState.log.firstOrNull { it.from != "cloud" && !it.from.startsWith("100.") }
        // Whole minutes since that use, rounded down: 150,000 ms ago reads as 2.
        val linkAgo = lastLink?.let { (now - it.at) / 60_000 }
        // Modes whose id starts with "c" are never named, only described as custom.
        val modes = Modes.active(ctx).map { if (it.id.startsWith("c")) "a custom mode" else it.title }
        val recentAlerts = recentAlerts(ctx, now)
        val fa = falseAlarms(ctx, event)
        return buildString {
            appendLine("A home guard (an Android phone on a charger at home) is about to send this alert to its owner.")
            appendLine("Alert: ${scrub(ctx, title)}. ${scrub(ctx, message)}")
            appendLine("Kind of alert: ${event ?: "general"}.")
            appendLine("Local time: ${df.format(Date(now))}.")
            appendLine("Modes on: ${modes.ifEmpty { listOf("none") }.joinToString()}.")
            if (people.isNotEmpty()) {
                // recent.max() is the latest arrival time, so the reported minutes belong to the
                // newest arrival.
                val left = if (recent.isEmpty()) "" else "; one arrived ${(now - recent.max()) / 60_000} minutes ago"
                appendLine("Household phones followed: ${people.size}; on the home Wi-Fi now: ${home.size}$left.")
            } else appendLine("Household phones followed: none set up.")
            appendLine(linkAgo?.let { "The owner's iPhone last used the guard over the home Wi-Fi $it minutes ago." }
                ?: "The owner's iPhone hasn't used the guard over the home Wi-Fi recently.")
            appendLine("Guard power: ${if (plugged) "on its charger" else "on battery"}" +
                (pct?.let { ", $it%" } ?: "") + ".")
            appendLine("Home Wi-Fi: ${if (ip?.onWifi == true) "connected" else "not connected"}; " +
                "internet: ${if (Outages.wifiDownSince > 0) "down" else "answering"}.")
            appendLine("Door sensor: ${if (HomeBridge.doorOpen) "open" else "closed or not set up"}; " +
                "camera motion in the last 30 s: ${if (now < HomeBridge.motionUntil) "yes" else "no"}.")
            // What Vision last recognised, if that was under ten minutes ago
            Vision.lastKind?.takeIf { now - Vision.lastAt < 600_000L }?.let { seen ->
                appendLine("The guard's camera, ${(now - Vision.lastAt) / 1000} seconds ago, recognised: " +
                    when (seen) { "person" -> "a person"; "animal" -> "an animal"
                        "vehicle" -> "a vehicle"; else -> "no person, animal or vehicle (a change in light or something small)" } + ".")
            }
            if (recentAlerts.isNotEmpty())
                // Joined with semicolons, e.g. "Door open (3 min ago); Motion (12 min ago)".
                appendLine("Other alerts in the last 30 minutes: ${recentAlerts.joinToString("; ")}.")
            Weather.facts(ctx)?.let { appendLine(it) }
            SkyWatch.facts(ctx)?.let { appendLine(it) }
            // The same kind of alert judged in the last 30 days, set against how many of those the
            // owner marked false.
            appendLine("This kind of alert in the last 30 days: ${fa.first} sent, ${fa.second} marked a false alarm by the owner.")
        }
    }

    // The last six alerts the journal logged in the half hour before now.
    private fun recentAlerts(ctx: Context, now: Long): List<String> = runCatching {
        val since = now - 30 * 60_000L
        val rows = Journal.day(ctx, null, "alert", since).json
            .optJSONArray("entries")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .orEmpty()
            .filter { now - it.optLong("t") < 30 * 60_000L }
        // takeLast keeps the last six in the journal's order; minutes are rounded down.
        rows.takeLast(6).map { "${scrub(ctx, it.optString("title"))} (${(now - it.optLong("t")) / 60_000} min ago)" }
    }.getOrElse { emptyList() }

    // Alerts of this kind judged in the last 30 days, and how many of them
    // the owner marked as a false alarm.
    private fun falseAlarms(ctx: Context, event: String?): Pair<Int, Int> = runCatching {
        // 30 days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000.
        val cut = System.currentTimeMillis() - 30L * 24 * 3600 * 1000
        val lines = file(ctx).let { if (it.exists()) it.readLines() else emptyList() }
            .map { JSONObject(it) }
        val mine = lines.filter { it.has("id") && it.optLong("t") > cut &&
            it.optString("event") == (event ?: "null") }
        // A set, so an alert judged again by observe under the same id is counted once.
        val fired = mine.map { it.getString("id") }.toSet()
        // Counts "false" answers whose id is in the judged set; each such answer line is counted.
        val lost = lines.count { it.optString("answer") in fired && it.optString("kind") == "false" }
        fired.size to lost
    }.getOrDefault(0 to 0)

    // Replaces followed phones' names, the home network's name and IPv4
    // addresses before any text goes into a prompt.
    private fun scrub(ctx: Context, text: String): String {
        var out = text
        PresenceWatcher.people(ctx).forEachIndexed { i, p ->
            if (p.name.isNotBlank()) out = out.replace(p.name, "person ${'A' + i}", ignoreCase = true)
        }
        // Names of two characters or fewer are skipped so short words aren't replaced throughout
        // the text.
        listOfNotNull(Home.ssid(ctx), wifiSsid(ctx)).filter { it.length > 2 }.forEach {
            out = out.replace(it, "the home Wi-Fi")
        }
        return out.replace(Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b"), "an address")
    }

    /**
     * Readiness scenario ids offered to the judge as situations the owner might be in when an
     * alert fires.
     */
    private val ALERT_SITUATIONS = setOf(
        "night-noise", "baby-monitor", "laundry", "power-cut", "internet-down", "hurricane",
        "break-in", "door-drawer", "package", "bag-cafe", "pet-alone", "freezer",
        "parent-alone", "leave-stuff", "ice-tag", "long-print", "tracker-check",
    )

    // A question whose choices are the readiness book's alert-time situations;
    // null when the book can't be read.
    private fun todoQuestion(ctx: Context): JSONObject? = runCatching {
        val plans = Readiness.book(ctx).scenarios.filter { it.id in ALERT_SITUATIONS }
        // Each choice is keyed by scenario id with "title: promise" as its text, plus a "none"
        // choice.
        val criteria = plans.fold(JSONObject()) { o, s -> o.put(s.id, "${s.title}: ${s.promise}") }
            .put("none", "None of these: nothing that needs a plan")
        JSONObject().put("type", "choice")
            .put("instructions", "Which of these situations is the owner in right now, " +
                "so the app can show them what to do?").put("criteria", criteria)
    }.getOrNull()

    private fun questions(ctx: Context, power: Boolean): JSONObject =
        questions(power).also { qs -> todoQuestion(ctx)?.let { qs.put("todo", it) } }

    // The questions the judge answers about every alert.
    private fun questions(power: Boolean): JSONObject {
        val qs = JSONObject()
            .put("attention", JSONObject().put("type", "noul")
                .put("instructions", "Given everything in the state, does the owner need to look at this now? " +
                    "True only if a person who knows this home would want to be interrupted for it."))
            .put("what", JSONObject().put("type", "choice")
                .put("instructions", "What most likely happened?").put("criteria", JSONObject()
                    .put("household", "Someone who lives here (or the owner) arrived, left or is moving around at home")
                    .put("stranger", "Someone who doesn't belong is at the door or inside")
                    .put("pet", "A pet or animal")
                    .put("environment", "Light, sun, wind, a curtain, a fan or an appliance changed something")
                    .put("handled", "Someone picked up, moved or unplugged the guard phone itself")
                    .put("emergency", "An emergency: smoke or a smoke alarm, fire, water leaking, someone hurt or calling for help")
                    .put("power", "The electricity or the internet failed or came back")
                    .put("setup", "The owner is testing or setting things up")
                    .put("unclear", "There isn't enough to say")))
            .put("urgency", JSONObject().put("type", "choice")
                .put("instructions", "Which of these situations is this, for the owner?").put("criteria", JSONObject()
                    .put("record", "Explained and harmless: someone from home, an animal, the light, the owner's own testing. Nobody would want to be interrupted")
                    .put("today", "Worth knowing later, nothing to do now: a short power blip that already came back, a charger that came loose while people are home")
                    .put("now", "Could be a problem and isn't explained: something moved or opened with nobody expected, the power went out while nobody is home")
                    .put("alarm", "A break-in or an emergency in progress: a stranger inside, a door forced at night with nobody home, smoke or fire")))
        // Asked only for power-related alerts
        if (power) qs.put("power", JSONObject().put("type", "choice")
            .put("instructions", "What happened with the power?").put("criteria", JSONObject()
                .put("area", "The power went out in the whole area: the Wi-Fi and the internet went down with it")
                .put("home", "Only this home lost power (a breaker or the home's line)")
                .put("charger", "Only the guard's charger or cable: the Wi-Fi stayed up")
                .put("network", "The power is fine; the router or the internet failed")
                .put("back", "The power or the charger came back")
                .put("unclear", "There isn't enough to say")))
        return qs
    }

    // Whether the judge's answers would have let this alert stay quiet.
    fun wouldQuiet(a: JSONObject): Boolean {
        val what = a.optJSONObject("what")
        val urgency = a.optJSONObject("urgency")
        val w = what?.optString("choice"); val wc = what?.optDouble("confidence", 0.0) ?: 0.0
        val u = urgency?.optString("choice"); val uc = urgency?.optDouble("confidence", 0.0) ?: 0.0
        // A stranger or an alarm is never quiet
        if (w == "stranger" || u == "alarm") return false
        // "pet" at confidence 0.7 is enough on its own; "pet" at 0.55 is not.
        val whatQuiet = w in setOf("household", "pet", "environment", "handled", "setup") && wc >= 0.6
        val nowQuiet = u == "record" || u == "today"
        // With "what" of "unclear", urgency "today" at 0.5 still quiets the alert, while "record"
        // at 0.4 does not.
        return whatQuiet || (nowQuiet && uc >= 0.5)
    }

    // Judges a logged alert again with what the owner's phone reported about
    // its photo or sound, appends the new verdict and returns it.
    fun observe(ctx: Context, id: String, text: String): Report {
        // The owner's note is trimmed and capped at 400 characters before anything else.
        val note = text.trim().take(400)
        if (note.isEmpty()) return Report("Nothing to add.", JSONObject().put("judged", false))
        // asReversed searches from the end, so the newest record for that id is used, including an
        // earlier re-judgement.
        val rec = runCatching { file(ctx).readLines().map { JSONObject(it) }.asReversed()
            .firstOrNull { it.optString("id") == id } }.getOrNull()
            ?: return Report("That alert wasn't judged.", JSONObject().put("judged", false))
        // The same note as last time returns the stored verdict without calling the judge again.
        if (rec.optString("observed") == note) return decision(ctx, id)
        // An unreadable level falls back to ATTENTION.
        val level = runCatching { Signals.Level.valueOf(rec.optString("level").uppercase()) }
            .getOrDefault(Signals.Level.ATTENTION)
        val app = ctx.applicationContext
        val cloud = decide(app, id, rec.optString("title"), rec.optString("message"),
            level, rec.optString("event").takeIf { it.isNotEmpty() && it != "null" },
            rec.optBoolean("power"), observed = note,
            facts = rec.optString("state").substringBefore("The owner's iPhone examined").takeIf { it.isNotEmpty() })
            .put("observed", note)
        rec.optString("media").takeIf { it.isNotEmpty() }?.let { cloud.put("media", it) }
        cloud.put("message", rec.optString("message")).put("power", rec.optBoolean("power"))
        // The new record keeps the alert's id, so decision below finds it as the latest verdict.
        synchronized(this) { file(ctx).appendText(cloud.toString() + "\n") }
        return decision(ctx, id)
    }

    // The latest verdict logged for one alert.
    fun decision(ctx: Context, id: String): Report {
        // Reads the whole log and takes the last record with this id, the most recent verdict.
        val rec = runCatching { file(ctx).readLines().map { JSONObject(it) }.asReversed()
            .firstOrNull { it.optString("id") == id } }.getOrNull()
            ?: return Report("Not judged.", JSONObject().put("judged", false))
        val a = rec.optJSONObject("answers")
            ?: return Report("Not judged.", JSONObject().put("judged", false).put("err", rec.optString("err")))
        val out = JSONObject().put("judged", true)
            .put("what", a.optJSONObject("what")?.optString("choice"))
            .put("whatConfidence", a.optJSONObject("what")?.optDouble("confidence")?.takeIf { it.isFinite() })
            .put("urgency", a.optJSONObject("urgency")?.optString("choice"))
            .put("power", a.optJSONObject("power")?.optString("choice") ?: JSONObject.NULL)
            .put("quiet", wouldQuiet(a)).put("facts", rec.optString("state"))
        // A suggested plan is shown only when it isn't "none" and its confidence is at least 0.4.
        a.optJSONObject("todo")?.takeIf { it.optString("choice") != "none" && it.optDouble("confidence", 0.0) >= 0.4 }
            ?.optString("choice")?.let { id ->
                runCatching { Readiness.book(ctx).scenarios.firstOrNull { s -> s.id == id } }.getOrNull()?.let {
                    out.put("todo", it.id).put("todoTitle", it.title)
                    // At most the first three steps of the matching scenario are returned.
                    out.put("todoSteps", JSONArray(it.steps.take(3)))
                }
            }
        out.put("media", rec.optString("media").ifEmpty { JSONObject.NULL })
        return Report("Judged.", out.put("observed", rec.optString("observed").ifEmpty { JSONObject.NULL }))
    }

    // How shadow mode's verdicts compare with what the owner did with the alerts.
    fun report(ctx: Context): Report {
        // An unreadable or missing log is treated as empty rather than failing the report.
        val recs = runCatching { file(ctx).readLines().map { JSONObject(it) } }.getOrDefault(emptyList())
        val withId = recs.filter { it.has("id") }.asReversed().distinctBy { it.getString("id") }.reversed()
        val judged = withId.filter { it.has("answers") }
        // associate keeps the last answer per alert id, so a later answer replaces an earlier one.
        val answers = recs.filter { it.has("answer") }.associate { it.getString("answer") to it.getString("kind") }
        val fa = judged.filter { answers[it.getString("id")] == "false" }
        val ack = judged.filter { answers[it.getString("id")] == "ack" }
        // Counts records whose answers would have let the alert stay quiet; records without
        // answers never count.
        fun quiet(rs: List<JSONObject>) = rs.count { reportQuiet(it) == true }
        val message = if (judged.isEmpty())
            "Shadow mode hasn't judged any alert yet."
        else "Judged ${judged.size} alerts. Of ${fa.size} you marked false, it would have quieted " +
            "${quiet(fa)}; of ${ack.size} you took, it would have quieted ${quiet(ack)}."
        val data = JSONObject().put("enabled", enabled(ctx)).put("judged", judged.size)
            .put("failed", withId.size - judged.size)
            .put("falseMarked", fa.size).put("falseQuieted", quiet(fa))
            .put("taken", ack.size).put("takenQuieted", quiet(ack))
            .put("recent", JSONArray().also { a ->
                for (r in withId.takeLast(30).reversed()) a.put(JSONObject()
                    .put("id", r.getString("id")).put("t", r.optLong("t"))
                    .put("title", r.optString("title")).put("level", r.optString("level"))
                    .put("err", r.optString("err").ifEmpty { JSONObject.NULL })
                    .put("what", r.optJSONObject("answers")?.optJSONObject("what")?.optString("choice") ?: JSONObject.NULL)
                    .put("whatConfidence", r.optJSONObject("answers")?.optJSONObject("what")?.optDouble("confidence")?.takeIf { it.isFinite() } ?: JSONObject.NULL)
                    .put("urgency", r.optJSONObject("answers")?.optJSONObject("urgency")?.optString("choice") ?: JSONObject.NULL)
                    .put("attention", r.optJSONObject("answers")?.optJSONObject("attention")?.optDouble("noul") ?: JSONObject.NULL)
                    .put("power", r.optJSONObject("answers")?.optJSONObject("power")?.optString("choice") ?: JSONObject.NULL)
                    .put("quiet", r.optJSONObject("answers")?.let { wouldQuiet(it) } ?: JSONObject.NULL)
                    .put("answer", answers[r.getString("id")] ?: JSONObject.NULL))
            })
        return Report(message, data)
    }

    /**
     * Null for a record without answers, so quiet can tell unjudged records apart from judged ones
     * that would not have been quieted.
     */
    private fun reportQuiet(r: JSONObject): Boolean? = r.optJSONObject("answers")?.let { wouldQuiet(it) }
}
