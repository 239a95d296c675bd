/*
 * Builds the title, text, priority, tag and event name of camera announcements from plain strings,
 * with no shared state. compose picks one wording from the detected kinds, where a person outranks
 * a vehicle and a vehicle outranks an animal. That choice then sets the extra sentences, the
 * priority and the event suffix. doorbell does the same for a ring with fixed wording.
 */
package dev.a17.bridavex.link

/**
 * How the camera announcements read.
 */
object CameraAlert {

    data class Alert(
        val title: String,
        val text: String,
        val priority: Int,
        val tag: String,
        val event: String
    )

    /**
     * [kept] names what is kept when a person is seen; null leaves the keep
     * sentence out. [keepDays] is how long that is kept.
     */
    fun compose(
        brand: String,
        prefix: String,
        camera: String,
        kinds: Set<String>,
        count: Int,
        at: String,
        keepDays: Int,
        kept: String? = "clip"
    ): Alert {
        /**
         * Order matters: a set holding "person" always takes the first branch. A non-empty set
         * with none of the three, such as {"bird"}, falls to the last branch with tag "nothing".
         */
        val (what, tag) = when {
            "person" in kinds -> "a person" to "person"
            "vehicle" in kinds -> "a vehicle" to "motion"
            "animal" in kinds -> "an animal" to "motion"
            kinds.isEmpty() -> "motion" to "motion"
            else -> "motion, nothing recognised" to "nothing"
        }
        /**
         * Example: count 3 and at "08:10" with a person give "Recorded 3 times since 08:10: a
         * person". A count of 0 or below also takes the plural form.
         */
        var sentence = if (count == 1) "Recorded $what at $at" else "Recorded $count times since $at: $what"
        sentence += "."
        if (tag == "nothing") sentence += " Likely leaves, light or rain."
        if (tag == "person" && kept != null) {
            sentence += " The $kept is kept on Defender for $keepDays days."
        }

        /**
         * The title keeps only the text before the first comma, so "motion, nothing recognised"
         * shows as "motion". With prefix "cam", the event is "cam-person", "cam-motion" or
         * "cam-nothing".
         */
        return Alert(
            title = "$brand: $camera · ${what.substringBefore(",")}",
            text = sentence,
            priority = if (tag == "person") 5 else 3,
            tag = if (tag == "person") "bust_in_silhouette" else "movie_camera",
            event = "$prefix-$tag"
        )
    }

    /**
     * The doorbell ring; [seen] is what Defender sees in the picture, or null
     * when there is nothing to say about it.
     */
    fun doorbell(brand: String, prefix: String, camera: String, seen: String?, at: String): Alert {
        // Any non-null value other than "person" gives the no-one sentence, and null adds nothing.
        val who = when (seen) {
            "person" -> " Defender sees a person in the picture."
            null -> ""
            else -> " Defender doesn't see anyone in the picture."
        }
        return Alert(
            title = "$brand: $camera · the doorbell",
            text = "Someone rang at $at.$who",
            priority = 4,
            tag = "bell",
            event = "$prefix-doorbell"
        )
    }
}
