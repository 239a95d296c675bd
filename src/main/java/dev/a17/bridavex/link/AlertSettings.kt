/*
 * Wraps the private "alerts" SharedPreferences with getter and setter pairs for alert switches,
 * the noise threshold and the push topic. Every write uses apply(), which updates memory at once
 * and saves to disk later. The noise threshold is shared with the tuner. setNoiseDb removes the
 * tuner's "lvl.sound" key from the "tuning" preferences so the user's value wins. noiseDb prefers
 * Tuning's threshold whenever that key exists or nothing is stored.
 */
package dev.a17.bridavex.link

import android.content.Context

/**
 * Alert preferences: ntfy backup, power and noise alerts, the noise threshold and the ntfy topic.
 */
object AlertSettings {

    private const val PREFS = "alerts"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Off while Protected is on. */
    fun ntfyBackup(ctx: Context): Boolean = prefs(ctx).getBoolean("ntfyBackup", false) && !Protected.on(ctx)
    fun setNtfyBackup(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("ntfyBackup", on).apply()

    /** Power alerts; on by default. */
    fun power(ctx: Context): Boolean = prefs(ctx).getBoolean("power", true)
    fun setPower(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("power", on).apply()

    /** Noise alerts; off by default. */
    fun noise(ctx: Context): Boolean = prefs(ctx).getBoolean("noise", false)
    fun setNoise(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("noise", on).apply()

    /**
     * dB threshold for noise alerts: the stored value, unless the tuner has its own level
     * or nothing is stored, in which case the tuner's threshold is used.
     */
    fun noiseDb(ctx: Context): Int =
        rawNoiseDb(ctx).takeUnless {
            // A tuned level takes precedence over the stored value.
            it != null && ctx.getSharedPreferences("tuning", Context.MODE_PRIVATE).contains("lvl.sound")
        } ?: Tuning.noiseDb(ctx)

    /** The stored threshold, or null if none is set. */
    fun rawNoiseDb(ctx: Context): Int? {
        val p = prefs(ctx)
        // With no stored value, null makes noiseDb fall back to Tuning.
        if (!p.contains("noiseDb")) return null
        // Raise old values to the -10 floor once.
        if (!p.getBoolean("noiseV2", false)) {
            // For example, a stored -25 becomes -10 while -5 is kept. The noiseV2 flag ensures
            // this runs only once.
            p.edit().putInt("noiseDb", maxOf(p.getInt("noiseDb", -10), -10))
                .putBoolean("noiseV2", true).apply()
        }
        // apply() has already updated the in-memory values, so a migrated value is returned here.
        return p.getInt("noiseDb", -10)
    }
    fun setNoiseDb(ctx: Context, db: Int) {
        // No floor is applied here: a value set now is not an old one for rawNoiseDb to raise.
        prefs(ctx).edit().putInt("noiseDb", db).putBoolean("noiseV2", true).apply()
        // Drop the tuner's level so the stored value applies.
        ctx.getSharedPreferences("tuning", Context.MODE_PRIVATE).edit().remove("lvl.sound").apply()
    }

    /** Forgets the stored threshold. */
    fun clearRawNoise(ctx: Context) { prefs(ctx).edit().remove("noiseDb").apply() }

    /**
     * Random topic name, generated once and stored.
     */
    fun topic(ctx: Context): String {
        val p = prefs(ctx)
        var t = p.getString("topic", null)
        if (t == null) {
            // Thirty-two symbols, so each of the 20 characters carries 5 random bits, 100 bits in
            // all.
            val alphabet = "abcdefghijkmnpqrstuvwxyz23456789"
            val rnd = java.security.SecureRandom()
            t = "bridavex-" + (1..20).map { alphabet[rnd.nextInt(alphabet.length)] }.joinToString("")
            // Generated only when absent, so the topic stays stable until the preferences are
            // cleared.
            p.edit().putString("topic", t).apply()
        }
        return t
    }

}
