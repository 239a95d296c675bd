/*
 * Holds a text and a JSON object compared together.
 */
package dev.a17.bridavex.link

import org.json.JSONObject

data class Report(val text: String, val json: JSONObject)
