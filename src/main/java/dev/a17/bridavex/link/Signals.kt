/*
 * Turns event names into alert levels based on which modes are on, decides whether an event should
 * sound the siren, and rings the phone. level first picks a base level from the event and the
 * modes. It then lowers an empty-house alarm to ATTENTION when the owner is home, which may also
 * start a notice from askIfMisconfigured that is limited to one per hour. Last, it silences
 * anything below ALARM during meeting mode. askedAt is the only state kept between calls, and it
 * holds the time of the last notice.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Mode-aware alerting policy.
 */
object Signals {
    /**
     * Priorities run from 5 (ALARM) down to 2 (QUIET), the same numbers level's fallback branch
     * checks for events it doesn't know.
     */
    enum class Level(val priority: Int) {
        ALARM(5),
        ATTENTION(4),
        INFO(3),
        QUIET(2),
    }

    /** at most one mode prompt per hour */
    @Volatile private var askedAt = 0L
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private const val ASK_COOLDOWN = 60 * 60 * 1000L
    /**
     * Only these events can be lowered when the owner is home; "door", "moved" and the other
     * events outside this set keep their ALARM level.
     */
    private val wouldAlarmWhenEmpty = setOf(
        "light", "sound", "flashlight", "motion",
        "blink-person", "blink-motion", "nest-person", "nest-motion",
    )

    /**
     * An id with no matching mode counts as off.
     */
    private fun on(ctx: Context, id: String) =
        Modes.byId(ctx, id)?.let { Modes.isOn(ctx, it) } ?: false

    /**
     * The owner is home if the phone fence says so or any watched person
     * is reported home.
     */
    fun ownerHome(ctx: Context): Boolean {
        if (PhoneFence.state(ctx) == "home") return true
        // Any exception from the presence lookup counts as not home.
        return runCatching {
            PresenceWatcher.people(ctx).any { PresenceWatcher.status(it.ip) == "home" }
        }.getOrDefault(false)
    }

    /** The level of an event under the current modes. */
    fun level(ctx: Context, event: String?, given: Int): Level {
        val base = when (event) {
            "moved", "door", "motion", "fire-alarm", "co-alarm" -> Level.ALARM
            "flashlight" -> Level.ALARM
            "help-signal" -> Level.ALARM
            "help-practice" -> Level.INFO
            "alarm-test" -> Level.QUIET
            "light" -> when {
                on(ctx, "empty") || on(ctx, "sentry") || on(ctx, "night") -> Level.ALARM
                else -> Level.ATTENTION
            }
            "sound" -> when {
                on(ctx, "baby") || on(ctx, "empty") || on(ctx, "sentry") || on(ctx, "night") -> Level.ALARM
                else -> Level.ATTENTION
            }
            "nest-person", "blink-person" -> when {
                on(ctx, "empty") || on(ctx, "sentry") -> Level.ALARM
                else -> Level.ATTENTION
            }
            "nest-motion", "blink-motion" -> when {
                on(ctx, "empty") || on(ctx, "sentry") -> Level.ATTENTION
                else -> Level.INFO
            }
            "nest-nothing", "blink-nothing" -> when {
                on(ctx, "empty") || on(ctx, "sentry") -> Level.INFO
                else -> Level.QUIET
            }
            "tracker", "sensor", "powercut", "battery-critical", "nest-events",
            "nest-doorbell", "nest-auth", "blink-auth", "blink-offline" -> Level.ATTENTION
            "blink-battery", "alarm-battery" -> Level.INFO
            "rain-soon" -> Level.INFO
            // unknown or missing events fall back to the sender's priority
            else -> when {
                // A sender priority above 5, such as 7, still maps to ALARM, and 2, 0 or a
                // negative number maps to QUIET.
                given >= 5 -> Level.ALARM
                given == 4 -> Level.ATTENTION
                given == 3 -> Level.INFO
                else -> Level.QUIET
            }
        }
        val selfCorrecting = on(ctx, "empty") || on(ctx, "sentry")
        // an empty-house alarm while the owner is home is downgraded and the owner is asked about the mode
        val decided = if (base == Level.ALARM && selfCorrecting && event in wouldAlarmWhenEmpty && ownerHome(ctx)) {
            askIfMisconfigured(ctx)
            Level.ATTENTION
        } else base
        // Meeting mode turns every non-ALARM level into QUIET, including alarms that were just
        // lowered to ATTENTION, while a true ALARM passes through.
        return if (on(ctx, "meeting") && decided != Level.ALARM) Level.QUIET else decided
    }

    /**
     * Tells the owner, at most once an hour, that an empty-house mode is on
     * while they are home.
     */
    private fun askIfMisconfigured(ctx: Context) {
        val now = System.currentTimeMillis()
        // If one notice went out at time t, a second call 30 minutes later returns here, and a
        // call at t plus one hour or more sends again.
        if (now - askedAt < ASK_COOLDOWN) return
        askedAt = now
        // Holds the titles of whichever of the two modes are on, joined with " and " when both
        // are.
        val active = listOfNotNull(
            Modes.byId(ctx, "empty")?.takeIf { Modes.isOn(ctx, it) }?.title,
            Modes.byId(ctx, "sentry")?.takeIf { Modes.isOn(ctx, it) }?.title,
        ).joinToString(" and ")
        // Sending happens on a new thread, so level returns without waiting for it.
        Thread({
            Ntfy.send(
                ctx,
                "$active is on, but you're home",
                "Your iPhone is home, so Defender sent this as a notice, not an alarm. If $active is on by mistake, turn it off in Modes.",
                3, listOf("house"), "bridavex://settings", null, null,
                "mode-mistake",
            )
        }, "bridavex-mode-ask").start()
    }

    /** Whether the event should sound the siren under the active modes. */
    fun siren(ctx: Context, event: String?): Boolean {
        // Only these three events can ever sound the siren.
        if (event !in setOf("moved", "door", "motion")) return false
        // baby and meeting modes never fire a siren
        if (on(ctx, "baby") || on(ctx, "meeting")) return false
        val part = when (event) {
            "moved" -> Modes.Part.TAMPER
            "door" -> Modes.Part.DOOR
            else -> Modes.Part.MOTION
        }
        // The result is true when at least one active mode covers the event's part and has its
        // siren turned on.
        return Modes.active(ctx).any { part in it.parts && Modes.sirenOn(ctx, it) }
    }

    /** Rings the phone from the main thread. */
    fun sound(ctx: Context): Boolean =
        Handler(Looper.getMainLooper()).post { Ringer.ring(ctx.applicationContext) }
}
