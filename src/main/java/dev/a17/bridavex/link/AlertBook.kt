/*
 * Keeps an in-memory map of open ALARM and ATTENTION alerts keyed by a random id, and for each new
 * one starts a background thread that sleeps until each reminder time and re-sends the alert
 * through Journal and Cloud unless it has been answered by then. answer() is the other side: it
 * looks the id up in the map, falls back to rebuilding the entry from the last two journal days,
 * and marks it taken or a false alarm. The sleeping thread sees that through the entry's volatile
 * fields when it next wakes. Entries are pruned after six hours, but only when a new alert opens.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.util.Log
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks open ALARM and ATTENTION alerts and sends reminders for those nobody answers.
 *
 * Reminders stop as soon as anyone answers ("I'm on it" or "False alarm"). Entries live in
 * memory only; an alert that was lost on a restart is rebuilt from the journal when answered.
 */
object AlertBook {

    private const val TAG = "BridavexLink"

    /**
     * One open alert.
     */
    data class Entry(
        val id: String,
        val title: String,
        val message: String,
        val event: String?,
        val level: Signals.Level,
        val at: Long,
    ) {
        /**
         * Written once by answer() on the caller's thread. Volatile so the escalation thread sees
         * the change when it wakes; non-null stops further reminders.
         */
        @Volatile var takenBy: String? = null
        @Volatile var falseAlarm = false
        /**
         * Counts reminders sent; only escalate() increments it.
         */
        @Volatile var escalations = 0
    }

    /**
     * Keyed by alert id. It is a concurrent map so opened, answer and the pruning pass can all use
     * it without extra locking.
     */
    private val open = ConcurrentHashMap<String, Entry>()

    private val random = SecureRandom()

    fun newId(): String {
        // Six random bytes become 12 lowercase hex characters; for example the byte 0x0a formats
        // as "0a".
        val b = ByteArray(6)
        random.nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }
    }

    fun opened(ctx: Context, id: String, title: String, message: String, event: String?, level: Signals.Level) {
        // Other levels are neither tracked nor escalated.
        if (level != Signals.Level.ALARM && level != Signals.Level.ATTENTION) return
        val e = Entry(id, title, message, event, level, System.currentTimeMillis())
        open[id] = e
        // Drop entries older than six hours.
        val now = System.currentTimeMillis()
        // The new entry is already in the map but has age 0, so it survives. For example, an entry
        // opened 7 hours ago has 25,200,000 ms of age, which exceeds 21,600,000, so it is removed.
        open.values.removeIf { now - it.at > 6 * 3_600_000L }
        // ALARMs are repeated at 3 and 8 minutes, ATTENTION once at 10 minutes.
        val steps = if (level == Signals.Level.ALARM) listOf(3, 8) else listOf(10)
        // The application context is used so the thread, which lives for minutes, doesn't hold on
        // to the caller's context.
        val app = ctx.applicationContext
        Thread({
            var elapsed = 0
            for (minutes in steps) {
                // Steps are minutes since opening, so only the difference is slept; for an ALARM
                // that is 3 minutes, then 5 more.
                Thread.sleep((minutes - elapsed) * 60_000L)
                elapsed = minutes
                // The check runs after each sleep, so an answer that arrives mid-sleep prevents
                // the next reminder.
                if (e.takenBy != null || e.falseAlarm) return@Thread
                escalate(app, e, minutes)
            }
        }, "bridavex-escalate").start()
    }

    private fun escalate(ctx: Context, e: Entry, minutes: Int) {
        e.escalations += 1
        Log.i(TAG, "alerts: nobody took “${e.title}” after $minutes min, escalating")
        val title = "Still waiting: ${e.title}"
        val detail = "$minutes min ago. ${e.message} Tap I'm on it to stop the reminders."
        // Tagged with event "escalation", so recover() doesn't mistake it for an answer.
        Journal.add(ctx, "alert", title, detail,
            org.json.JSONObject().put("level", "alarm").put("event", "escalation").put("alert", e.id))
        // Reuses the original alert id.
        Cloud.push(ctx, title, detail, Signals.Level.ALARM, e.event, emptyList(), null, id = e.id)
    }

    /**
     * Rebuilds an Entry from the last two days of the journal, e.g. after a restart.
     * Returns null if the alert was already answered or can't be found.
     */
    private fun recover(ctx: Context, id: String): Entry? {
        // Any failure while reading or parsing the journal gives null, the same as not found.
        return try {
            val now = System.currentTimeMillis()
            val entries = buildList {
                for (daysAgo in 0..1) {
                    // Today and yesterday, formatted in the default time zone. An alert older than
                    // that is not found.
                    val day = Journal.day(ctx, Journal.dayBack(now, daysAgo))
                    val a = day.json.optJSONArray("entries") ?: org.json.JSONArray()
                    for (i in 0 until a.length()) add(a.getJSONObject(i))
                }
            }
            // An answer recorded anywhere in those days closes the alert, even though the map lost
            // it.
            if (entries.any { it.optString("alert") == id && it.optString("event") == "answer" }) return null
            val orig = entries.firstOrNull {
                it.optString("alert") == id && it.optString("kind") == "alert"
            } ?: return null
            // An unknown or missing level falls back to ATTENTION; for example "alarm" uppercases
            // to ALARM.
            val level = runCatching { enumValueOf<Signals.Level>(orig.optString("level").uppercase()) }
                .getOrDefault(Signals.Level.ATTENTION)
            val e = Entry(id, orig.optString("title"), orig.optString("detail"),
                orig.optString("event").ifEmpty { null }, level, orig.optLong("t"))
            // Cached so later answers hit the map. No escalation thread is started for a recovered
            // entry.
            open[id] = e
            e
        } catch (_: Throwable) { null }
    }

    /** Records an answer to an alert and returns the message to show. */
    fun answer(ctx: Context, id: String, by: String, kind: String): String {
        // Reported even when the alert is no longer open.
        runCatching { ContextLayer.answered(ctx, id, if (kind == "false") "false" else "ack") }
        // The map is tried first, then the journal, and only then is the alert reported as closed.
        val e = open[id] ?: recover(ctx, id) ?: return "That alert is already closed."
        // The name is trimmed and capped at 30 characters, and a blank name becomes "Someone".
        val who = by.trim().take(30).ifEmpty { "Someone" }
        // A literal name of "Someone" is treated exactly like no name.
        val you = who == "Someone" // no name given
        // The first answer wins; later answers only report the existing state.
        if (e.takenBy != null || e.falseAlarm) {
            return if (e.falseAlarm) "Already marked as a false alarm." else "${e.takenBy} is already on it."
        }
        return if (kind == "false") {
            // Set before the journal and Tuning calls, so reminders stop even if those calls
            // throw.
            e.falseAlarm = true
            val softer = Tuning.lessSensitive(ctx, e.event)
            Journal.add(ctx, "alert", if (you) "False alarm" else "$who: false alarm",
                "${e.title}. $softer", org.json.JSONObject()
                    .put("level", "quiet").put("event", "answer").put("alert", id))
            // Others are told only when a name was given.
            if (!you) Cloud.push(ctx, "$who marked it a false alarm", "${e.title}. $softer", Signals.Level.INFO, "answer", emptyList(), null)
            "Marked as a false alarm. $softer"
        } else {
            e.takenBy = who
            Journal.add(ctx, "alert", if (you) "Taken" else "$who is on it",
                e.title, org.json.JSONObject()
                    .put("level", "quiet").put("event", "answer").put("alert", id))
            if (!you) Cloud.push(ctx, "$who is on it", e.title, Signals.Level.INFO, "answer", emptyList(), null)
            if (you) "Got it. No more reminders for this one."
            else "Got it: the others know you're on it."
        }
    }
}
