/*
 * routes each alert through a fixed chain: a per-kind repeat check picks a quiet or computed
 * level, then the siren, home bridge, cloud push, journal, alert book and context layer each get
 * it, and lastResult and LinkState record how it went. Only when the cloud did not report SENT and
 * ntfy backup is on does a POST to ntfy.sh run on a single background thread, with up to four
 * tries. lastByKind is shared by all callers, and lastResult is written both from the caller's
 * thread and from that worker.
 */
package dev.a17.bridavex.link

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

// sends an alert: picks its level, hands it to the cloud, journal and context layer, and falls back to ntfy.sh when allowed
object Ntfy {
    /**
     * ten minutes: if a kind is first sent at 0 min, a second alert at 4 min is quiet, and one at
     * 11 min is loud again.
     */
    private const val REPEAT_MS = 10 * 60_000L
    /**
     * one worker, so ntfy posts, their retries and sleeps run one after another and never block
     * the caller.
     */
    private val exec = Executors.newSingleThreadExecutor()

    /**
     * written from the caller's thread and the worker, so readers see the latest text.
     */
    @Volatile
    var lastResult: String = "Nothing sent yet"
    /**
     * maps each kind to the time of its last non-repeat alert; repeats leave it unchanged.
     */
    private val lastByKind = ConcurrentHashMap<String, Long>()

    // event, when given, is the key for repeats; otherwise the title is
    fun send(
        ctx: Context, title: String, message: String,
        priority: Int = 3, tags: List<String> = emptyList(),
        click: String? = null, attach: String? = null, actions: String? = null,
        event: String? = null,
    ) {
        val topic = AlertSettings.topic(ctx)
        // the same kind again within REPEAT_MS goes out quietly
        val kind = event ?: title
        val now = System.currentTimeMillis()
        val last = lastByKind[kind]
        // since a repeat doesn't refresh the stamp, a steady stream of one kind still gets one
        // loud alert every ten minutes.
        val repeat = last != null && now - last < REPEAT_MS
        if (!repeat) lastByKind[kind] = now
        // prio follows this level, so a repeat also reaches ntfy with the quiet priority.
        val level = if (repeat) Signals.Level.QUIET else Signals.level(ctx, event, priority)
        val prio = level.priority
        // the sound check ignores the repeat rule, so a repeat can still sound.
        if (Signals.siren(ctx, event) || Deter.breach(ctx, event)) Signals.sound(ctx)
        // errors here are swallowed so the journal and delivery steps still run.
        try { HomeBridge.onAlert(ctx, event, level) } catch (e: Throwable) {}
        // the journal always gets the alert, whatever its level
        val aid = AlertBook.newId()
        // a push that throws counts as OFF, which leads to the ntfy fallback below when backup is
        // allowed.
        val sent = runCatching {
            Cloud.push(ctx, title, message, level, event, tags, click, attach, aid)
        }.getOrDefault(Cloud.Delivery.OFF)
        val lvl = level.name.lowercase()
        val detail = JSONObject().put("level", lvl).put("alert", aid)
        if (event != null) detail.put("event", event)
        Journal.add(ctx, "alert", title, message, detail)
        try { AlertBook.opened(ctx, aid, title, message, event, level) } catch (e: Throwable) {}
        // the first clip path found in attach or click goes to the context layer
        try {
            // looks for /clips/, then 32 lowercase hex characters, then .jpg or .wav; attach is
            // tried before click, and clip stays null when neither matches.
            val clip = listOfNotNull(attach, click).firstNotNullOfOrNull { Regex("/clips/[0-9a-f]{32}\\.(jpg|wav)").find(it)?.value }
            ContextLayer.judge(ctx, aid, title, message, level, event, clip)
        } catch (e: Throwable) {}
        val nowS = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        // SENT ends here, with no ntfy post even when backup is on.
        if (sent == Cloud.Delivery.SENT) {
            lastResult = "Sent “$title” through Defender cloud at $nowS"
            LinkState.record("cloud", "🔔 $title", true)
            return
        }
        // QUEUED still posts to ntfy when backup is on, so the alert may arrive by both routes.
        if (sent == Cloud.Delivery.QUEUED) {
            lastResult = "“$title” waits for Defender cloud (sealed), since $nowS"
            LinkState.record("cloud", "🔔 waiting: $title", true)
            if (!AlertSettings.ntfyBackup(ctx)) return
        } else {
            // neither cloud nor ntfy backup: say so
            if (!AlertSettings.ntfyBackup(ctx)) {
                lastResult = "Not sent: pair your iPhone first (Your iPhone → Show pairing code)"
                return
            }
        }
        exec.execute {
            // waits after tries 1 to 3 are 5 s, 30 s and 2 min; the last slot is 0, so a failed
            // fourth try ends at once.
            val backoffs = longArrayOf(5_000, 30_000, 120_000, 0)
            for (attempt in 1..4) {
                // any exception becomes code 0, which takes the retry path.
                val code = try {
                    val conn = (URL("https://ntfy.sh/$topic").openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"; doOutput = true
                        connectTimeout = 10_000; readTimeout = 15_000
                        setRequestProperty("Title", title)
                        setRequestProperty("Priority", prio.toString())
                        if (tags.isNotEmpty()) setRequestProperty("Tags", tags.joinToString(","))
                        if (click != null) setRequestProperty("Click", click)
                        if (attach != null) { setRequestProperty("Attach", attach); setRequestProperty("Filename", "a17.jpg") }
                        if (actions != null) setRequestProperty("Actions", actions)
                    }
                    conn.outputStream.use { it.write(message.toByteArray(Charsets.UTF_8)) }
                    // reading the response code completes the request and waits for the reply.
                    conn.responseCode.also { conn.disconnect() }
                } catch (e: Exception) { 0 }
                val nowS2 = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                if (code in 200..299) {
                    lastResult = "Sent “$title” at $nowS2"
                    LinkState.record("ntfy", "🔔 $title", true)
                    return@execute
                }
                lastResult = "Couldn't reach ntfy.sh (try $attempt/4) at $nowS2"
                Thread.sleep(backoffs[attempt - 1])
            }
            // reached only after all four tries failed.
            LinkState.record("ntfy", "🔔 failed: $title", false)
        }
    }

    /**
     * the title is the repeat key here, so a second test within ten minutes goes out quiet.
     */
    fun test(ctx: Context) = send(
        ctx, "Defender alerts work",
        "This is a test from Defender. Alerts will arrive like this.",
        tags = listOf("white_check_mark")
    )

    // sends a sample sound alert, with the latest photo when the camera host is reachable
    fun testWithPhoto(ctx: Context): Report {
        val photo = Clips.photo(ctx)
        val base = reachableHost(ctx)?.let { "http://$it:${LocalApi.PORT}/clips/" }
        // a link is built only when both the host and the photo are known; it then serves as
        // click, attach and the first action.
        val eye = if (base != null && photo != null) "$base$photo.jpg" else null
        send(
            ctx, "Test: this is what a sound alert looks like",
            "With Night watch or House empty on, loud sounds arrive like this: a 10-second clip, a photo, and a button for the live view.",
            tags = listOf("loud_sound"),
            click = eye, attach = eye,
            actions = listOfNotNull(
                eye?.let { "view, Photo, $it" },
                "view, Live view, bridavex://eyes"
            ).joinToString("; ")
        )
        // the text reports only whether a photo link was built, not whether delivery worked.
        val text = if (eye != null) "Test alert sent, with a photo."
            else "Test alert sent (no photo: the camera is paused on Defender; open the app on it once)."
        return Report(text, JSONObject().put("photo", eye != null))
    }
}
