/*
 * Builds a ranked weekly summary from the last seven days of journal entries. json reads eight day
 * files and keeps entries whose timestamp t falls in the window. It turns each topic into a Fact
 * holding both the plain text and a name-anonymized copy, sends only the anonymized copies to
 * Cloud.jev for scores, and ranks the facts by those scores. The finished Report sits in a shared
 * volatile cache for 30 minutes. tick clears that cache so the Sunday notification always uses a
 * fresh build.
 */
package dev.a17.bridavex.link

import android.content.Context
import org.json.JSONObject

/**
 * The weekly summary: facts about the last seven days read from the journal
 * (alerts, false alarms, power cuts, internet, who came and went, new devices,
 * modes), scored by the cloud for what is worth reading and ranked by that
 * score. Names are replaced with anonymous labels before the cloud sees the
 * facts. The result is cached for 30 minutes.
 */
object WeekReport {
    /**
     * id ties a returned score back to its fact; text is what the user sees, and anon is the only
     * form placed in the cloud request.
     */
    private data class Fact(val id: String, val text: String, val anon: String)

    private const val DAYS = 7 // last seven days + today = "this week"

    // Last report and when it was built; reused for 30 minutes.
    @Volatile
    private var cached: Pair<Long, Report>? = null

    fun json(ctx: Context): Report {
        // A report built less than 1,800,000 ms (30 minutes) ago is returned as is; otherwise the
        // method falls through and rebuilds.
        cached?.takeIf { System.currentTimeMillis() - it.first < 30L * 60 * 1000 }
            ?.let { return it.second }
        val now = System.currentTimeMillis()
        // from is 7 × 86,400,000 = 604,800,000 ms before now. The window starts partway through
        // the oldest of the eight day files read, so the t filter trims that day's earlier
        // entries.
        val from = now - DAYS * 86_400_000L
        val raw = (0 until DAYS + 1).flatMap { back ->
            val entries = Journal.day(ctx, Journal.dayBack(now, back))
                .json.optJSONArray("entries") ?: org.json.JSONArray()
            (0 until entries.length()).map { entries.getJSONObject(it) }
        }.filter { it.optLong("t") >= from }
        val people = PresenceWatcher.people(ctx)
        val facts = mutableListOf<Fact>()
        fun add(id: String, text: String) = facts.add(Fact(id, text, anonymize(people, text)))

        // Titles starting with Test or Still waiting are dropped here, so every later alert count
        // ignores them.
        val alerts = raw.filter {
            it.optString("kind") == "alert" &&
                !it.optString("title").startsWith("Test") &&
                !it.optString("title").startsWith("Still waiting")
        }
        // Matching is case-sensitive, so a title containing only "FALSE ALARM" is not counted.
        val falseAlarms = alerts.count {
            it.optString("title").let { t -> t.startsWith("False alarm") || t.contains("false alarm") }
        }
        // An alert with no data object counts as real, because null differs from "answer".
        alerts.filter {
            it.optJSONObject("data")?.optString("event") != "answer" &&
                !it.optString("title").startsWith("False alarm")
        }.let { real ->
            if (real.isNotEmpty()) {
                // sortedByDescending is stable, so titles with equal counts stay in first-seen
                // order. For example, titles Door, Window, Door give "3 alerts this week; the most
                // frequent: “Door” ×2, “Window” ×1."
                val top = real.groupingBy { it.optString("title") }.eachCount()
                    .entries.sortedByDescending { it.value }.take(3)
                add("alerts", "${real.size} alerts this week; the most frequent: " +
                    top.joinToString { "“${it.key}” ×${it.value}" } + ".")
            } else add("alerts", "No alerts this week.")
        }
        // Alerts the user marked as false alarms.
        if (falseAlarms > 0) add("false",
            if (falseAlarms == 1) "1 alert was marked as a false alarm."
            else "$falseAlarms alerts were marked as false alarms.")

        val outages = alerts.filter { it.optString("title").startsWith("Power cut") }
        if (outages.isNotEmpty()) {
            // Durations are read from the "(N min)" in each alert's detail.
            val minutes = outages.sumOf { o ->
                Regex("""\((\d+) min\)""").find(o.optString("detail"))?.groupValues?.get(1)?.toIntOrNull() ?: 0
            }
            // Titles without "area" count as home cuts. For example, three cuts, one titled with
            // area, whose details hold (20 min) and (25 min), give "3 power cuts (2 at home, 1 in
            // the area only), 45 minutes in total." A detail without "(N min)" adds 0.
            val homeCuts = outages.count { !it.optString("title").contains("area") }
            add("power", "${outages.size} power cut${if (outages.size == 1) "" else "s"} " +
                "(${homeCuts} at home, ${outages.size - homeCuts} in the area only)" +
                (if (minutes > 0) ", $minutes minutes in total" else "") + ".")
        } else add("power", "No power cuts this week.")

        // Internet quality over the last 168 hours on the home network.
        runCatching {
            // Any exception here is swallowed by runCatching and the internet fact is left out;
            // with no samples it is left out too.
            val q = NetQuality.json(ctx, Home.ssid(ctx) ?: Networks.current(ctx), 168).json
            if ((q.optJSONArray("samples")?.length() ?: 0) > 0) {
                val cause = q.optJSONObject("diagnosis")?.optString("cause")
                // Mbps is truncated by toInt and omitted when typicalMbps is null.
                add("internet", "Internet: usually ${q.optLong("typicalMs")} ms" +
                    (if (q.isNull("typicalMbps")) "" else " and ${q.optDouble("typicalMbps").toInt()} Mbps") +
                    "; ${q.optInt("slowCount")} slow moments and ${q.optInt("outages")} without connection" +
                    (cause?.let { "; likely cause: $it" } ?: "") + ".")
            }
        }

        // Titles must match exactly, case included, and entries of any kind count. The id carries
        // the person's ip, so each person gets a separate fact.
        people.forEach { p ->
            val came = raw.count { it.optString("title") == "${p.name} is home" }
            val left = raw.count { it.optString("title") == "${p.name} left" }
            if (came + left > 0) add("presence-${p.ip}",
                "${p.name} came home $came time${if (came == 1) "" else "s"} and left $left time${if (left == 1) "" else "s"}.")
        }
        // The "new device" match ignores case.
        alerts.filter { it.optString("title").contains("new device", true) }.let { newDeviceAlerts ->
            if (newDeviceAlerts.isNotEmpty()) add("devices",
                "${newDeviceAlerts.size} new-device alert" +
                    "${if (newDeviceAlerts.size == 1) "" else "s"} on the Wi-Fi.")
        }
        // Only mode entries whose title ends in " on" count, grouped by the title without that
        // suffix; the four most used are listed.
        raw.filter { it.optString("kind") == "mode" && it.optString("title").endsWith(" on") }
            .groupingBy { it.optString("title").removeSuffix(" on") }.eachCount().let { modes ->
                if (modes.isNotEmpty()) add("modes", "Modes used: " +
                    modes.entries.sortedByDescending { it.value }.take(4)
                        .joinToString { "${it.key} ×${it.value}" } + ".")
            }
        // A fact is added only when at least one false alarm was marked; any failure drops it
        // quietly.
        runCatching {
            val ctxr = ContextLayer.report(ctx).json
            if (ctxr.optInt("falseMarked") > 0) add("smarter",
                "Of ${ctxr.optInt("falseMarked")} false alarms, the smarter alerts would have kept " +
                    "${ctxr.optInt("falseQuieted")} quiet.")
        }

        // Ask the cloud, over the anonymized texts, which facts are worth
        // reading; the scores are mapped back to the facts by id.
        val picked = runCatching {
            // Facts are labelled f0, f1, … by list index, and the same index turns each answer
            // back into the fact's id.
            val state = "A home guard's facts about one week at home:\n" +
                facts.mapIndexed { i, f -> "f$i: ${f.anon}" }.joinToString("\n")
            val questions = JSONObject().apply {
                facts.indices.forEach { i -> put("f$i", JSONObject().put("type", "noul").put("instructions",
                    "Would the person who lives in this home want to read fact f$i in a short weekly summary? " +
                        "True for what's unusual, useful or reassuring; false for routine noise.")) }
            }
            // A null reply or a missing answers object gives an empty map, as does any exception;
            // a fact with no answer under its f-key stays unscored.
            val ans = Cloud.jev(JSONObject().put("state", state).put("questions", questions))
                ?.optJSONObject("answers") ?: return@runCatching emptyMap<String, Double>()
            facts.indices.mapNotNull { i ->
                val note = ans.optJSONObject("f$i") ?: return@mapNotNull null
                facts[i].id to note.optDouble("noul")
            }.toMap()
        }.getOrDefault(emptyMap())

        // Unscored facts rank as 0.5, and ties keep their insertion order. For example, power 0.9
        // and alerts 0.2 with internet unscored give power, internet, alerts. first() cannot fail
        // because the alerts and power facts are always added.
        val ranked = facts.sortedByDescending { picked[it.id] ?: 0.5 }
        val fmt = java.text.SimpleDateFormat("d MMM", java.util.Locale.getDefault())
        // The lead uses the plain text, with real names.
        val lead = "Your week: " + ranked.first().text
        val body = "${fmt.format(java.util.Date(from))} – ${fmt.format(java.util.Date(now))}"
        // picked records whether any score came back; a fact's score is JSON null when it got
        // none.
        val out = Report(lead, JSONObject()
            .put("from", from).put("to", now).put("range", body)
            .put("picked", picked.isNotEmpty())
            .put("facts", org.json.JSONArray().apply { ranked.forEach {
                put(JSONObject().put("id", it.id).put("text", it.text).put("score", picked[it.id] ?: JSONObject.NULL))
            } }))
        // The cache is set only after a full build; a build that throws leaves the previous entry
        // in place.
        cached = now to out
        return out
    }

    // Replaces each known person's name with "person A", "person B", … by
    // their position in the list, ignoring case.
    private fun anonymize(people: List<PresenceWatcher.Person>, s: String): String =
        people.foldIndexed(s) { i, acc, p -> if (p.name.isBlank()) acc
            else acc.replace(p.name, "person ${('A'.code + i).toChar()}", true) }

    /** Sunday 18:00 → the week's summary as a notification, once per week;
     *  the lead fact is the notification text. */
    fun tick(ctx: Context) {
        // Does nothing outside Sunday 18:00–18:59 local time, so a caller must invoke it during
        // that hour.
        val cal = java.util.Calendar.getInstance()
        if (cal.get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.SUNDAY ||
            cal.get(java.util.Calendar.HOUR_OF_DAY) != 18) return
        // The year–week nonce is stored before the report is built, so a build that fails is not
        // retried that week.
        val nonce = "${cal.get(java.util.Calendar.YEAR)}-${cal.get(java.util.Calendar.WEEK_OF_YEAR)}"
        val prefs = ctx.getSharedPreferences("report", Context.MODE_PRIVATE)
        if (prefs.getString("sent", null) == nonce) return
        prefs.edit().putString("sent", nonce).apply()
        // Clearing the cache forces a rebuild instead of reusing a report up to 30 minutes old.
        cached = null
        // The notification text is the first fact in the JSON, which is the top-ranked one. If the
        // build throws, nothing is sent.
        runCatching { json(ctx) }.getOrNull()?.let { r ->
            Ntfy.send(ctx, "Your week with Defender",
                (r.json.optJSONArray("facts")?.optJSONObject(0)?.optString("text") ?: "") +
                    " Open Defender for the rest.",
                2, listOf("calendar"),
                click = "bridavex://week", event = "report")
        }
    }
}
