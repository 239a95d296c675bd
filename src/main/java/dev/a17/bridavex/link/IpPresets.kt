/*
 * Holds a fixed table of camera brand presets, each with an id, a display label, a default user
 * name and a setup note, and builds per-brand stream and snapshot URLs from a host and channel.
 * Callers pass the same id string throughout: guess turns free text into an id, get looks up its
 * preset, and streams and snapshot build URLs for it. The generic id is the fallback everywhere,
 * and for it the URL builders return null, so the user must type the address.
 */
package dev.a17.bridavex.link

/** Camera brands with known RTSP address patterns — user, stream paths, snapshot URL.
 *  "Other (type the address)" is the fallback. */
object IpPresets {

    /**
     * An empty user means the default user name is left blank, and the note points to an account
     * made in the brand's app.
     */
    data class Preset(val id: String, val label: String, val user: String, val note: String)

    val all = listOf(
        Preset("hikvision", "Hikvision (and HiLook, recorders)", "admin",
               "The password you set on the camera or recorder."),
        Preset("dahua", "Dahua / Amcrest (and XVR recorders)", "admin",
               "The password you set on the camera or recorder."),
        Preset("ezviz", "Ezviz", "admin",
               "The password is the 6-letter verification code on the camera's label. " +
                 "In the Ezviz app, turn on RTSP / LAN live view if your model has it."),
        Preset("imou", "Imou", "admin",
               "The password is the safety code on the camera's label (or the one you set). " +
                 "In the Imou app, turn on RTSP if your model has it."),
        Preset("reolink", "Reolink", "admin",
               "Turn on RTSP in the Reolink app: Settings → Network → Advanced → Server settings."),
        Preset("tapo", "TP-Link Tapo", "",
               "Use the camera account made in the Tapo app: camera → Settings → Advanced → " +
                 "Camera account (not your TP-Link login)."),
        Preset("generic", "Other (type the address)", "admin",
               "The address is in the camera's manual or app, often rtsp://<ip>:554/…"),
    )

    /**
     * Returns null for an id not in the table. Ids match exactly and are case-sensitive.
     */
    fun get(id: String) = all.find { it.id == id }

    /** (mainStream, subStream) RTSP URLs for a brand, or null for generic. */
    fun streams(brand: String, host: String, ch: Int = 1, port: Int = 554): Pair<String, String>? {
        // Both branches yield host:port, so the port always appears in the URL, 554 included.
        val base = if (port == 554) "$host:554" else "$host:$port"
        // Paths put the channel in as plain digits: ch 1 gives Channels/101 and 102, and ch 12
        // gives 1201. The %02d form pads instead, so ch 1 becomes 01. Unknown ids, generic
        // included, get null.
        return when (brand) {
            "hikvision" -> "rtsp://$base/Streaming/Channels/${ch}01" to "rtsp://$base/Streaming/Channels/${ch}02"
            "dahua", "imou" -> "rtsp://$base/cam/realmonitor?channel=$ch&subtype=0" to
                               "rtsp://$base/cam/realmonitor?channel=$ch&subtype=1"
            "tapo" -> "rtsp://$base/stream1" to "rtsp://$base/stream2"
            "reolink" -> "rtsp://$base/h264Preview_%02d_main".format(ch) to
                         "rtsp://$base/h264Preview_%02d_sub".format(ch)
            "ezviz" -> "rtsp://$base/h264/ch$ch/main/av_stream" to "rtsp://$base/h264/ch$ch/sub/av_stream"
            else -> null
        }
    }

    /** HTTP snapshot URL for brands that have one. */
    fun snapshot(brand: String, host: String, ch: Int = 1): String? = when (brand) {
        "dahua", "imou" -> "http://$host/cgi-bin/snapshot.cgi?channel=$ch"
        "hikvision" -> "http://$host/ISAPI/Streaming/channels/${ch}01/picture"
        else -> null
    }

    /** Free-text hint → brand id. */
    fun guess(vararg said: String?): String {
        // Null hints are dropped and the rest are joined with spaces and lowercased, so
        // guess(null, "DS-2CD") matches on "ds-2". The when checks run in order and the first
        // match wins, so text naming two brands gets the earlier one.
        val s = said.filterNotNull().joinToString(" ").lowercase()
        return when {
            "ezviz" in s -> "ezviz"
            "imou" in s -> "imou"
            "hikvision" in s || "hilook" in s || "ds-2" in s || "ds-7" in s -> "hikvision"
            "dahua" in s || "amcrest" in s || "ipc-h" in s -> "dahua"
            "reolink" in s -> "reolink"
            "tapo" in s || "tp-link" in s -> "tapo"
            else -> "generic"
        }
    }
}
