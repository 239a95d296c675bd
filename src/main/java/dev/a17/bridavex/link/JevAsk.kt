/*
 * Sends a batch of multiple-choice questions to Cloud.jev in one request and returns one picked
 * candidate id with a confidence per question. It is skipped entirely whenever Protected.on
 * reports true for the context.
 */
package dev.a17.bridavex.link

import android.content.Context
import org.json.JSONObject

/** Ask Jev to pick one answer per question from a fixed candidate set. */
object JevAsk {

    fun allowed(ctx: Context): Boolean = !Protected.on(ctx)

    data class Pick(val choice: String, val confidence: Double)

    /** One Jev call with all the questions; null if not allowed, no questions, or no usable
     *  reply. Questions without a usable answer are left out of the result.
     *  questions: id → (question text, mapping of candidate id to candidate description). */
    fun choose(ctx: Context, state: String, questions: Map<String, Pair<String, Map<String, String>>>): Map<String, Pick>? {
        if (!allowed(ctx) || questions.isEmpty()) return null
        val qs = JSONObject()
        for ((id, q) in questions)
            // Each question becomes an object with type "choice", the question text as
            // instructions and the candidate id-to-description map as criteria.
            qs.put(id, JSONObject().put("type", "choice").put("instructions", q.first)
                .put("criteria", JSONObject(q.second)))
        val resp = Cloud.jev(JSONObject().put("state", state).put("questions", qs), 15000L)
            ?: return null
        val answers = resp.optJSONObject("answers") ?: return null
        // Walks the asked ids, so extra ids in the reply are ignored. A missing or empty choice
        // drops that question, and a missing confidence becomes 0.0. The result can be an empty
        // map rather than null.
        return questions.keys.mapNotNull { id ->
            val a = answers.optJSONObject(id) ?: return@mapNotNull null
            val choice = a.optString("choice").ifEmpty { return@mapNotNull null }
            id to Pick(choice, a.optDouble("confidence", 0.0))
        }.toMap()
    }
}
