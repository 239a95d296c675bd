/*
 * Puts objects with missing true first; an absent key counts as false.
 */
package dev.a17.bridavex.link

import org.json.JSONObject

class MissingDescending : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) = b.optBoolean("missing").compareTo(a.optBoolean("missing"))
}
