/*
 * Orders AP keys by their "n" count, most first; a key missing from aps makes getJSONObject throw.
 */
package dev.a17.bridavex.link

import org.json.JSONObject

class LearnCountDescending(val aps: JSONObject) : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        aps.getJSONObject(b).optInt("n").compareTo(aps.getJSONObject(a).optInt("n"))
}
