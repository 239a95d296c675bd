/*
 * Loads the scenario book from the readiness.json asset, parses categories and scenarios, drops
 * scenarios flagged owner unless fieldKit allows them, and caches the result until fieldKit
 * changes. ofTheDay picks one scenario from that cached book by UTC day number.
 */
package dev.a17.bridavex

import android.content.Context
import org.json.JSONObject

// La biblioteca de preparación de situaciones (assets/readiness.json): cada
// escenario dice QUÉ hacer (pasos) y con QUÉ herramientas.
object Readiness {

    data class Scenario(
        val id: String, val category: String, val title: String,
        val promise: String, val steps: List<String>, val tools: List<String>
    )

    data class Book(
        val intro: String,
        val categories: List<Pair<String, String>>,   // id → etiqueta
        val scenarios: List<Scenario>
    )

    @Volatile private var cached: Book? = null
    @Volatile private var cachedKit = false

    fun book(ctx: Context): Book {
        cached?.let { if (cachedKit == fieldKit(ctx)) return it }
        // Any missing key makes getString or getJSONArray throw JSONException, so a malformed
        // asset fails the whole load and nothing is cached.
        val root = JSONObject(ctx.assets.open("readiness.json").bufferedReader().use { it.readText() })
        val cats = root.getJSONArray("categories").let { a ->
            (0 until a.length()).map { val o = a.getJSONObject(it); o.getString("id") to o.getString("title") }
        }
        val listJson = root.getJSONArray("scenarios")
        val all = (0 until listJson.length()).map { i ->
            val o = listJson.getJSONObject(i)
            Scenario(
                id = o.getString("id"),
                category = o.getString("category"),
                title = o.getString("title"),
                promise = o.getString("promise"),
                steps = o.getJSONArray("steps").let { s -> (0 until s.length()).map { s.getString(it) } },
                tools = o.getJSONArray("tools").let { s -> (0 until s.length()).map { s.getString(it) } }
            ) to o.optBoolean("owner")
        }
        // Los escenarios marcados "owner" solo se muestran con el kit de campo.
        val fieldKit = fieldKit(ctx)
        // optBoolean yields false when "owner" is absent, so unflagged scenarios always pass this
        // filter.
        val scen = all.filter { (_, owner) -> fieldKit || !owner }.map { it.first }
        // The filtered book is cached with the fieldKit it was filtered for, so turning the kit on or
        // off loads it again.
        return Book(root.getString("intro"), cats, scen).also { cachedKit = fieldKit; cached = it }
    }

    // El escenario del día: rota uno a uno, cada día (UTC).
    fun ofTheDay(ctx: Context): Scenario {
        val b = book(ctx)
        // Takes whole days since the epoch modulo the scenario count, for example day 20000 with 7
        // scenarios gives index 1.
        return b.scenarios[(System.currentTimeMillis() / 86_400_000L % b.scenarios.size).toInt()]
    }
}
