/*
 * Orders objects by "last", largest first; a missing value counts as 0.
 */
package dev.a17.bridavex.link

import org.json.JSONObject

class JsonLastDescending : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = b.optLong("last").compareTo(a.optLong("last"))
}
