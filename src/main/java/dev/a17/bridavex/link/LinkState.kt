/*
 * The link's shared state: whether the service runs and its hubs are ready (set by the service,
 * read everywhere), the owner's switch in the "link" preferences, the pairing key that every
 * secret of the link derives from, and an in-memory log of what reached the phone.
 */
package dev.a17.bridavex.link

import android.content.Context
import java.security.SecureRandom

object LinkState {
    /** The link service is up. */
    @Volatile var running = false
    /** The microphone, camera and location hubs are ready; false after a restart until the
     *  service has brought them up again. */
    @Volatile var micReady = false
    @Volatile var camReady = false
    @Volatile var locReady = false

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("link", Context.MODE_PRIVATE)

    /** The owner turned the link on. */
    fun enabled(ctx: Context) = prefs(ctx).getBoolean("enabled", false)

    /** Stores the owner's switch; LinkService.start and stop set it. */
    fun setEnabled(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("enabled", on).apply()

    /** The pairing key, made on first use: 32 random bytes as 64 hex digits, safe in a URL. */
    @Synchronized
    fun key(ctx: Context): String {
        prefs(ctx).getString("key", null)?.takeIf { it.isNotBlank() }?.let { return it }
        val b = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val k = b.joinToString("") { "%02x".format(it) }
        prefs(ctx).edit().putString("key", k).commit()
        return k
    }

    /** Drops the pairing key and makes a new one; everything paired with the old key stops working. */
    @Synchronized
    fun newKey(ctx: Context): String {
        prefs(ctx).edit().remove("key").commit()
        return key(ctx)
    }

    /** One row of the log: [at] in epoch ms, [from] "cloud", "ntfy", a client IP or a name. */
    data class Entry(val ok: Boolean, val at: Long, val what: String, val from: String)

    private const val KEEP = 200
    private val entries = ArrayDeque<Entry>()

    /** Newest first. */
    val log: List<Entry> get() = synchronized(entries) { entries.toList() }

    /** Adds an entry stamped now; the oldest go past [KEEP]. */
    fun record(from: String, what: String, ok: Boolean) = synchronized(entries) {
        entries.addFirst(Entry(ok, System.currentTimeMillis(), what, from))
        while (entries.size > KEEP) entries.removeLast()
    }
}
