/*
 * Translates user-facing strings at runtime when the default locale is Spanish, using a string
 * table read from a bundled JSON asset. init must run before tr has any effect; it replaces the
 * shared table, template lists and cache together, and tr reads them from any thread. tr checks
 * the cache, then calls translate, which tries the lookups in a fixed order and hands any template
 * captures to fill. Strings with no match come back unchanged.
 */
package dev.bridavex.localization

import android.content.Context
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Runtime localization (Spanish) driven by the bundled `i18n/<language>.json`:
 *   1. DIRECT lookup by the exact string, then by its trimmed form,
 *   2. otherwise TEMPLATES with `%@` slots that recursively localize the captured
 *      fragments,
 *   3. otherwise, for text that is already upper case, the same lookups against
 *      upper-cased keys and values,
 *   4. otherwise the original untouched, so a string without an entry is never broken.
 * Results are cached. Active only when the language is "es".
 */
object L10n {
    /**
     * literal is the key's length without its slots; sorting by it lets longer, more specific
     * templates match before shorter ones.
     */
    private class Template(val regex: Regex, val value: String, val literal: Int)

    // Volatile: swapped by init() while tr() may read them from other threads.
    @Volatile private var loaded: String? = null
    @Volatile private var table: Map<String, String> = emptyMap()          // exact key -> translation
    @Volatile private var templates: List<Template> = emptyList()          // `%@` entries, literal length desc
    /** Upper-cased keys and values, used only for text that is already upper case. */
    @Volatile private var upper: Map<String, String> = emptyMap()
    @Volatile private var upperTemplates: List<Template> = emptyList()
    private val cache = ConcurrentHashMap<String, String>()

    /** Spanish only. */
    val language: String? get() = Locale.getDefault().language.let { if (it == "es") it else null }

    fun init(ctx: Context) {
        val lang = language.orEmpty()
        // Repeated calls for the same locale return here, so the asset is read once per locale
        // change.
        if (loaded == lang) return
        loaded = lang
        cache.clear()
        // Everything is reset before loading, so a non-Spanish locale or a failed read caught by
        // runCatching leaves tr returning its input.
        table = emptyMap(); templates = emptyList(); upper = emptyMap(); upperTemplates = emptyList()
        val code = language ?: return                                      // not Spanish => no translation
        runCatching {
            val text = ctx.assets.open("i18n/$code.json").bufferedReader().use { it.readText() }
            val obj = JSONObject(text)
            val map = HashMap<String, String>(obj.length() * 2)
            for (k in obj.keys()) map[k] = obj.getString(k)
            table = map
            // Only `%@` entries whose LITERAL part has at least 3 chars besides the
            // slots; slot-only ones still resolve through the direct table path.
            templates = map.entries
                .filter { it.key.contains("%@") && it.key.replace("%@", "").length >= 3 }
                .map { (k, v) ->
                    val parts = k.split("%@")
                    // Each slot becomes a lazy group between escaped literal pieces; "Delete %@
                    // files" matches "Delete 3 files" and captures "3".
                    val pattern = "^" + parts.joinToString("(.+?)") { Regex.escape(it) } + "$"
                    // DOT_MATCHES_ALL lets a slot capture text that spans line breaks.
                    Template(Regex(pattern, RegexOption.DOT_MATCHES_ALL), v, k.replace("%@", "").length)
                }
                .sortedByDescending { it.literal }
            // Upper-cased variants for matching text that is already upper case.
            upper = map.entries.associate { (k, v) -> k.uppercase() to v.uppercase() }
            // The original pattern is reused with IGNORE_CASE so upper-case input still matches
            // the mixed-case literal, and the value is upper-cased so the output stays upper case.
            upperTemplates = templates.map { t ->
                Template(Regex(t.regex.pattern, setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)),
                    t.value.uppercase(), t.literal)
            }
        }
    }

    /** Localized string, or the original if there is no translation. Cached. */
    fun tr(s: String): String {
        if (table.isEmpty()) return s                       // no Spanish / not loaded
        if (s.isEmpty()) return s
        cache[s]?.let { return it }
        val out = translate(s)
        // Past 4000 entries the whole cache is dropped, which bounds memory at the cost of
        // recomputing later strings.
        if (cache.size > 4000) cache.clear()                // safety bound
        cache[s] = out
        return out
    }

    private fun translate(s: String): String {
        table[s]?.let { return it }                          // 1. direct exact hit
        s.trim().takeIf { it != s }?.let { t ->              // 2. padded variant, edge whitespace kept
            table[t]?.let { return s.replace(t, it) }
        }
        for (tpl in templates) {                             // 3. template, args recursively localized
            val m = tpl.regex.matchEntire(s) ?: continue
            // Captured fragments go back through tr, so each one is looked up, cached and
            // template-matched on its own.
            val args = m.groupValues.drop(1).map { tr(it) }
            return fill(tpl.value, args)
        }
        // 4. upper-case lookups, ONLY for text that has a letter and is already upper
        //    case. Mixed/proper-case strings are left intact.
        if (s.any { it.isLetter() } && s == s.uppercase()) {
            upper[s]?.let { return it }
            for (tpl in upperTemplates) {
                val m = tpl.regex.matchEntire(s) ?: continue
                val args = m.groupValues.drop(1).map { tr(it) }
                return fill(tpl.value, args)
            }
        }
        return s
    }

    private fun fill(value: String, args: List<String>): String {
        var r = value
        // Numbered slots are filled first; value "%2$@, %1$@" with args [a, b] gives "b, a". The
        // loop below then fills any plain slots left to right.
        args.forEachIndexed { i, a -> r = r.replace("%${i + 1}\$@", a) }  // positional
        for (a in args) r = r.replaceFirst("%@", a)                       // sequential
        return r
    }
}
