/*
 * Used to break base ties. An object without "last" counts as 0, so it sorts after any object with
 * a real time.
 */
package dev.a17.bridavex.link

import org.json.JSONObject

/** Falls back to the newest "last" first when the base comparator ties. */
class LastThenDescending(private val base: Comparator<JSONObject>) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val c = base.compare(a, b)
        if (c != 0) return c
        return b.optLong("last").compareTo(a.optLong("last"))
    }
}
