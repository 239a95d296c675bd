/*
 * Keeps the base order, and on a tie puts objects with new true first.
 */
package dev.a17.bridavex.link

import org.json.JSONObject

class NewThenDescending(private val base: Comparator<JSONObject>) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val c = base.compare(a, b)
        if (c != 0) return c
        return b.optBoolean("new").compareTo(a.optBoolean("new"))
    }
}
