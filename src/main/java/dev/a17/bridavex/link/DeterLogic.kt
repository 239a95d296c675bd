/*
 * Holds one incident, meaning the time of the last sighting, the number of sightings and whether a
 * warning or siren was already given, and maps each sighting or breach to at most one Step. person
 * starts a new incident after a gap longer than WINDOW_MS and then escalates. breach counts only
 * within BREACH_MS of the last sighting and only once per incident. The class has no locking of
 * its own, and Deter calls it under its monitor.
 */
package dev.a17.bridavex.link

/**
 * The decision. Nothing here touches the phone: it takes what is armed, who is home and
 * whether it is night, and remembers the current incident.
 */
class DeterLogic {

    /** Time of the last sighting, in milliseconds. */
    private var lastPerson = 0L

    /**
     * Sightings in the current incident. Only person resets it; breach never does.
     */
    private var persons = 0
    private var warned = false
    private var sirened = false

    enum class Step { NOTICE, WARN, TELL, SIREN }

    /**
     * A camera saw someone. Says what to do, or null for nothing.
     */
    fun person(now: Long, armed: Boolean, someoneHome: Boolean, night: Boolean): Step? {
        if (!armed) return null
        // lastPerson starts at 0, so the very first sighting always opens a new incident.
        // Sightings at t and t+4 min share an incident; one at t+6 min starts a fresh one.
        val staying = now - lastPerson <= WINDOW_MS
        if (!staying) {
            // too long since the last sighting: a new incident starts
            persons = 0; warned = false; sirened = false
        }
        lastPerson = now
        persons++
        // by day the first sighting only gets a notice; from the second one (or at once at
        // night) it acts
        if (persons < 2 && !night) return Step.NOTICE
        if (warned) return null   // one warning per incident
        warned = true
        return if (someoneHome) Step.TELL else Step.WARN
    }

    /**
     * Something broke in. [event] is one of [BREACH] ("door"…); it counts only shortly after
     * a person was seen.
     */
    fun breach(now: Long, event: String, armed: Boolean, someoneHome: Boolean): Step? {
        // Requires at least one sighting and at most 10 minutes since the latest. A "door" event
        // 11 minutes after the last sighting gives null.
        if (!armed || event !in BREACH || persons == 0 || now - lastPerson > BREACH_MS) return null
        if (sirened) return null   // once per incident
        sirened = true
        // With the family home there is no siren, only a notice.
        return if (someoneHome) Step.TELL else Step.SIREN
    }

    companion object {
        /** Sightings closer than this belong to the same incident. */
        const val WINDOW_MS = 5 * 60_000L

        /** A breach counts only this long after the last sighting. */
        const val BREACH_MS = 10 * 60_000L

        /**
         * Event names match exactly and are case-sensitive.
         */
        val BREACH = setOf("door", "motion", "moved")

        /** Names the colour of an average RGB: light or dark for greyish colours (null for
         *  mid greys), otherwise one of six hues. */
        fun colour(r: Int, g: Int, b: Int, spanish: Boolean): String? {
            val mx = maxOf(r, g, b)
            val mn = minOf(r, g, b)
            // Saturation is (max−min)/max. Example: (200,40,40) gives 0.8, and hue 0 names it red.
            // A grey such as (120,120,120) has saturation 0 and luminance 120, so it gets no name.
            val sat = if (mx == 0) 0f else (mx - mn).toFloat() / mx
            val lum = (r + g + b) / 3
            if (sat < 0.22f) {
                return when {
                    lum > 170 -> if (spanish) "clara" else "light"
                    lum < 70 -> if (spanish) "oscura" else "dark"
                    else -> null   // mid greys get no name
                }
            }
            // when(mx) checks r first, then g, so ties between channels resolve in that order.
            var h = 60f * when (mx) {
                r -> ((g - b) / (mx - mn).toFloat()) % 6
                g -> (b - r) / (mx - mn).toFloat() + 2
                else -> (r - g) / (mx - mn).toFloat() + 4
            }
            // The red branch goes negative when b > g, because Kotlin % keeps the sign. For
            // example, (200,40,80) gives −15, which wraps to 345, which is red.
            if (h < 0) h += 360
            val es = when { h < 18 || h >= 330 -> "roja"; h < 45 -> "anaranjada"; h < 70 -> "amarilla"; h < 165 -> "verde"; h < 255 -> "azul"; else -> "morada" }
            val en = when { h < 18 || h >= 330 -> "red"; h < 45 -> "orange"; h < 70 -> "yellow"; h < 165 -> "green"; h < 255 -> "blue"; else -> "purple" }
            return if (spanish) es else en
        }

        /**
         * What it says to them, naming the colour of their top when it is known; otherwise
         * the generic warning.
         */
        fun warning(top: String?, spanish: Boolean): String = if (spanish) {
            // The colour phrase goes right after "Persona", as in "Persona con camisa roja en la
            // entrada".
            val with = top?.let { " con camisa $it" } ?: ""
            "Atención. Persona$with en la entrada: está siendo grabada y el dueño ya fue " +
                "avisado. Retírese ahora."
        } else {
            val with = top?.let { " in a $it top" } ?: ""
            "Attention. Person$with at the entrance: you are being recorded and the owner " +
                "has been alerted. Leave now."
        }
    }
}
