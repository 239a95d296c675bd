/*
 * Orders indices by their value in h, highest first; an index with no number there counts as 0.
 */
package dev.a17.bridavex.link

import org.json.JSONArray

class BusiestDescending(private val h: JSONArray) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = h.optInt(b).compareTo(h.optInt(a))
}
