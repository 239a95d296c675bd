/*
 * Keeps the list of network cameras on the home Wi-Fi in shared preferences, adds them either over
 * ONVIF or by a typed RTSP address, serves stills and live video from them, and watches each
 * enabled one for motion. The list is stored as JSON and cached in memory by cameras and save.
 * Every add, update or remove saves the list, calls start to reconcile one Watcher thread per
 * enabled camera, and calls homeChanged. Each Watcher picks a motion source: the camera's ONVIF
 * pull-point events, diffed snapshot JPEGs, or its smallest stream decoded on the phone. On motion
 * it records a clip, has CameraLook classify it, keeps evidence of a person, and sends an alert.
 * All HTTP goes through http, which refuses any host that IpUrl.isLocal rejects, while stills,
 * online state, last motion and recent events sit in shared maps that json reads.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * The cameras on the home Wi-Fi, added over ONVIF or by their RTSP address
 * (see [IpPresets]), and watched for motion.
 */
object IpCams {
    private const val TAG = "BridavexLink"

    /**
     * id → the newest JPEG and its capture time. still(), the snapshot and frame watchers, and
     * record() all write here, from different threads.
     */
    private val stills = ConcurrentHashMap<String, Still>()
    /**
     * Ids that have a grab thread running. add() returns false while one is present, so still()
     * starts at most one grab per camera.
     */
    private val grabbing = ConcurrentHashMap.newKeySet<String>()
    /**
     * At most one Watcher per enabled camera id. start() reconciles the map, and update() and
     * remove() stop a camera's entry.
     */
    private val watchers = ConcurrentHashMap<String, Watcher>()
    /**
     * The newest motion results first, capped at 30 by record() and read 20 at a time by json().
     * ArrayDeque isn't thread-safe, so every access is inside synchronized(recent).
     */
    private val recent = ArrayDeque<Seen>()
    /** id → epoch ms of the last motion (kept beside, never written into the cam). */
    private val lastMotion = ConcurrentHashMap<String, Long>()
    /** id → does it answer on the Wi-Fi right now (null until first checked). */
    private val online = ConcurrentHashMap<String, Boolean>()
    /** Where kept clips and pictures go. */
    private val evidence = CameraEvidence("ipcam-evidence", "Camera") { keepDays(it) }

    /**
     * One row of the recent list: the camera's name and id, the motion time in epoch ms, what was
     * seen ("person", "vehicle", "animal", "nothing" or "unknown"), and how the motion was
     * detected.
     */
    private class Seen(val camera: String, val id: String, val at: Long, val kind: String, val how: String)

    /** One camera as stored: one lens of a device with its streams. */
    class Cam(
        val id: String,
        var name: String,
        val brand: String,
        val host: String,
        val onvif: String?,
        val media: String?,
        val events: String?,
        var user: String,
        var password: String,
        /** Best first. */
        val streams: List<Stream>,
        val snapshot: String?,
        var motion: String,
        var enabled: Boolean,
        val model: String,
        val serial: String,
        /** Device clock minus phone clock, so ONVIF logins are stamped in the
         *  camera's own time. */
        var offsetMs: Long,
        val added: Long,
    ) {
        /**
         * Writes every stored field, the password included, in the shape Cam.of reads back. Absent
         * addresses are written as JSONObject.NULL rather than left out.
         */
        fun json() = JSONObject()
            .put("id", id).put("name", name).put("brand", brand).put("host", host)
            .put("onvif", onvif ?: JSONObject.NULL).put("media", media ?: JSONObject.NULL)
            .put("events", events ?: JSONObject.NULL)
            .put("user", user).put("password", password)
            .put("streams", JSONArray().apply {
                // A stream keeps its H.265 mark here, so a mark learned during playback survives a
                // restart.
                for (s in streams) put(JSONObject().put("url", s.url).put("label", s.label)
                    .put("w", s.width).put("h", s.height).put("h265", s.h265))
            })
            .put("snapshot", snapshot ?: JSONObject.NULL)
            .put("motion", motion).put("enabled", enabled)
            .put("model", model).put("serial", serial).put("offsetMs", offsetMs).put("added", added)

        /** The first stream that isn't H.265: the one decoded, played and recorded. */
        val best: Stream? get() = streams.firstOrNull { !it.h265 }

        /** The stream the watcher lives on: the non-H.265 one with the fewest
         *  pixels, else [best]. */
        val small: Stream?
            get() = streams.filter { !it.h265 }
                .minByOrNull { if (it.width > 0) it.width * it.height else Int.MAX_VALUE / 2 }
                ?: best

        companion object {
            /**
             * Only "id" and each stream's "url" are required, and getString throws when either is
             * missing. A missing brand becomes "generic", motion becomes "defender" and enabled
             * becomes true.
             */
            fun of(o: JSONObject): Cam {
                val streams = o.optJSONArray("streams")
                // With no "streams" array the list is empty, so best and small are both null.
                val list = if (streams != null) (0 until streams.length()).map { streams.getJSONObject(it) }.map {
                    Stream(it.getString("url"), it.optString("label"), it.optInt("w"), it.optInt("h"), it.optBoolean("h265"))
                } else emptyList()
                // json() writes a missing address as JSONObject.NULL, which optString reads back
                // as the text "null". That is why both an empty string and "null" map to null
                // here.
                return Cam(
                    o.getString("id"), o.optString("name"), o.optString("brand", "generic"),
                    o.optString("host"), o.optString("onvif").ifEmpty { null }?.takeIf { it != "null" },
                    o.optString("media").ifEmpty { null }?.takeIf { it != "null" },
                    o.optString("events").ifEmpty { null }?.takeIf { it != "null" },
                    o.optString("user"), o.optString("password"), list,
                    o.optString("snapshot").ifEmpty { null }?.takeIf { it != "null" },
                    o.optString("motion", "defender"), o.optBoolean("enabled", true),
                    o.optString("model"), o.optString("serial"),
                    o.optLong("offsetMs"), o.optLong("added"),
                )
            }
        }
    }

    /**
     * h265 is mutable because probing, playback, frame watching and recording mark a stream when
     * RtspClient reports H.265, and the mark is then saved.
     */
    class Stream(val url: String, val label: String, val width: Int, val height: Int, var h265: Boolean = false)

    /**
     * auth is true when the camera refused the login. Callers use it to talk about the password
     * instead of the camera.
     */
    private class OnvifError(val auth: Boolean, msg: String) : Exception(msg)

    /**
     * The status code, the body, and every WWW-Authenticate value, which http() needs for its
     * digest retry.
     */
    private class Resp(val code: Int, val bytes: ByteArray, val auth: List<String>) {
        /**
         * Decoded with the platform default charset, which is UTF-8 on Android.
         */
        val text get() = String(bytes)
    }

    /**
     * at is epoch ms. still() compares it with now to decide whether the picture is fresh enough.
     */
    private class Still(val jpeg: ByteArray, val at: Long)

    // ── Storage ────────────────────────────────────────────────────────────

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ipcams", Context.MODE_PRIVATE)
    /**
     * The letter "c" followed by exactly eight lowercase hex digits, the same shape that newId
     * builds with "c%08x".
     */
    private val ID = Regex("^c[0-9a-f]{8}$")

    /** Days kept evidence stays, 7 unless set. */
    fun keepDays(ctx: Context) = prefs(ctx).getInt("keepDays", 7)

    /**
     * Every failure Report carries ok false and state "error", so a caller can check a single
     * flag.
     */
    private fun fail(msg: String): Report = Report(msg, JSONObject().put("ok", false).put("state", "error"))

    /**
     * A new formatter is built on each read because SimpleDateFormat isn't thread-safe, and
     * watcher and clip threads format times at the same time.
     */
    private val hhmm: SimpleDateFormat get() = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Null until the first load. It holds the very Cam objects that callers receive, so changes
     * made to them (update, H.265 marks) are visible everywhere and are persisted by saving
     * cameras(ctx) again.
     */
    @Volatile
    private var cache: List<Cam>? = null

    @Synchronized
    fun cameras(ctx: Context): List<Cam> {
        // Every caller after the first gets the cached list without touching preferences.
        cache?.let { return it }
        // Any parse error, whether in the array or in one entry, yields an empty list, and that
        // empty list is cached until the next save.
        val loaded = runCatching {
            val a = JSONArray(prefs(ctx).getString("cams", "[]"))
            (0 until a.length()).map { Cam.of(a.getJSONObject(it)) }
        }.getOrDefault(emptyList())
        cache = loaded
        return loaded
    }

    @Synchronized
    private fun save(ctx: Context, list: List<Cam>) {
        val a = JSONArray()
        list.forEach { a.put(it.json()) }
        // apply() writes in the background, and the cache is set right away, so readers see the
        // new list before the disk does.
        prefs(ctx).edit().putString("cams", a.toString()).apply()
        cache = list
    }

    fun camera(ctx: Context, id: String): Cam? = cameras(ctx).firstOrNull { it.id == id }

    fun linked(ctx: Context): Boolean = cameras(ctx).isNotEmpty()

    /**
     * Null or any other shape is false. For example, "c0a1b2c3d" passes, while "C0A1B2C3D" and
     * "c0a1b2c3" fail.
     */
    fun validId(id: String?): Boolean = id != null && ID.matches(id)

    private fun newId(ctx: Context): String {
        val rng = SecureRandom()
        var id: String
        // "%08x" prints a negative Int as its two's-complement hex, so the id always has eight
        // digits (for example, -1 gives "cffffffff"). The loop draws again while a stored camera
        // already has that id.
        do { id = "c%08x".format(rng.nextInt()) } while (camera(ctx, id) != null)
        return id
    }

    /**
     * Maps a stored brand key to its display label. Anything else, "generic" included, becomes
     * "Camera", which both add paths treat as "no brand to show" when naming.
     */
    fun brandLabel(brand: String) = when (brand) {
        "tapo" -> "Tapo"
        "hikvision" -> "Hikvision"
        "dahua" -> "Dahua"
        "reolink" -> "Reolink"
        "imou" -> "Imou"
        "ezviz" -> "Ezviz"
        else -> "Camera"
    }

    // ── HTTP ───────────────────────────────────────────────────────────────

    private fun httpOnce(
        method: String, url: String, body: ByteArray?, contentType: String?,
        auth: String?, timeoutMs: Int,
    ): Resp {
        // One request and no retry. The connect timeout is fixed at 4 s, and the read timeout
        // comes from the caller.
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 4000
            conn.readTimeout = timeoutMs
            // Redirects are not followed, so the request only reaches the address that http()
            // checked.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", "Defender")
            if (auth != null) conn.setRequestProperty("Authorization", auth)
            if (body != null) {
                conn.doOutput = true
                if (contentType != null) conn.setRequestProperty("Content-Type", contentType)
                // The body is written before responseCode is read, and reading responseCode is
                // what sends the request and waits for the answer.
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            // An unreadable body counts as an empty one.
            val bytes = runCatching {
                // HttpURLConnection throws on inputStream for 4xx and 5xx answers, so errorStream
                // is read then. It may be null, which gives an empty body.
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                stream?.use { it.readBytes() }
            }.getOrNull() ?: ByteArray(0)
            // headerFields maps the status line under a null key, which is dropped here. Names are
            // compared case-insensitively, and all values are kept, since a camera may offer
            // several challenges.
            val challenges = conn.headerFields.entries
                .filter { it.key != null && it.key.equals("WWW-Authenticate", true) }
                .flatMap { it.value }
            return Resp(code, bytes, challenges)
        } finally {
            // Runs only after the body has been read fully or has failed.
            conn.disconnect()
        }
    }

    /** Home-network addresses only; answers a digest challenge when a user is given. */
    private fun http(
        method: String, url: String, body: ByteArray? = null, contentType: String? = null,
        user: String? = null, password: String? = null, timeoutMs: Int = 10000,
    ): Resp {
        // Both throws are left to the caller: addOnvif reports them as "couldn't reach", and
        // snapshot() turns them into null.
        val host = IpUrl.host(url) ?: throw IllegalArgumentException("bad address")
        if (!IpUrl.isLocal(host)) throw SecurityException("not a home-network address")
        // The first try goes without credentials. Only a 401, with a user given and a challenge
        // that DigestAuth.pick accepts, leads to a second request. Otherwise the first response is
        // returned as it is, a 401 included.
        var resp = httpOnce(method, url, body, contentType, null, timeoutMs)
        if (resp.code == 401 && !user.isNullOrEmpty()) {
            DigestAuth.pick(resp.auth)?.let { ch ->
                val u = URI(url)
                val uri = (u.rawPath?.takeIf { it.isNotEmpty() } ?: "/") +
                        (u.rawQuery?.let { "?$it" } ?: "")
                resp = httpOnce(method, url, body, contentType,
                    DigestAuth.header(ch, user, password.orEmpty(), method, uri), timeoutMs)
            }
        }
        return resp
    }

    private fun soap(url: String, body: String, user: String?, password: String?, offsetMs: Long, header: String = "", timeoutMs: Int = 10000): String {
        // A fresh 16-byte random nonce per envelope, and a timestamp moved by offsetMs into the
        // camera's clock.
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val env = Onvif.envelope(body, user, password, System.currentTimeMillis() + offsetMs, nonce, header)
        val r = http("POST", url, env.toByteArray(), "application/soap+xml; charset=utf-8",
            user, password, timeoutMs)
        val text = r.text
        // A refused login answers 401 on some firmware and a 200 with a SOAP fault
        // on others. Both mean "the password", not "the camera", so say so.
        if (r.code == 401 || Onvif.unauthorized(text)) throw OnvifError(true, "the camera refused the username or password")
        // Any other non-2xx status is a non-auth OnvifError carrying the SOAP fault text, or "HTTP
        // <code>" when there is none.
        if (r.code !in 200..299) throw OnvifError(false, Onvif.fault(text) ?: "HTTP ${r.code}")
        return text
    }

    // ── Finding cameras ────────────────────────────────────────────────────

    /** Ask the LAN who is a camera, over WS-Discovery. Best-effort: a failure
     *  is logged and whatever answered so far is returned. */
    fun discover(ctx: Context, ms: Long = 3500): List<WsDiscovery.Match> {
        // Android's Wi-Fi filters out multicast traffic not addressed to the phone unless a
        // multicast lock is held for the whole probe.
        val wifi = ctx.getSystemService(WifiManager::class.java)
        val lock = wifi.createMulticastLock("bridavex-ipcam")
        // Without reference counting, the single release in finally frees the lock however the
        // body ends.
        lock.setReferenceCounted(false)
        lock.acquire()
        val found = LinkedHashMap<String, WsDiscovery.Match>()
        try {
            // The socket is created unbound so reuseAddress can be set before bind. Port 0 takes
            // any free port, and answers come back unicast to it.
            MulticastSocket(null as SocketAddress?).use { sock ->
                sock.reuseAddress = true
                sock.bind(InetSocketAddress(0))
                // A 400 ms receive timeout wakes the loop often enough to send the next probe and
                // to notice the deadline.
                sock.soTimeout = 400
                // Probe on the Wi-Fi interface itself, so a phone that also has
                // cellular or a VPN doesn't send the probe out the wrong way.
                val ip = HomeBridge.boundIp
                // If the interface can't be found or set, the system's default route is used
                // instead.
                if (ip != null) runCatching {
                    sock.networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(ip))
                }
                // The WS-Discovery multicast group. Probes go to it on port 3702.
                val group = InetAddress.getByName(fixedAddress("239.255.255.250"))
                val end = System.currentTimeMillis() + ms
                // One buffer is reused for every datagram and is large enough for a full UDP
                // payload.
                val buf = ByteArray(65000)
                var probes = 0
                // With the default 3500 ms, the three probe rounds go out on the first three loop
                // passes, so all are sent within about 1.2 s and the rest of the time is spent
                // listening.
                while (System.currentTimeMillis() < end) {
                    if (probes < 3) {
                        // A probe is one UDP datagram and they are lost sometimes,
                        // so ask again a few times.
                        for (type in listOf("dn:NetworkVideoTransmitter", "tds:Device")) {
                            // Each probe gets a fresh UUID as its message id, one for each of the
                            // two device types asked for.
                            val bytes = WsDiscovery.probe(UUID.randomUUID().toString(), type).toByteArray()
                            // A failed send is ignored, so one bad send doesn't end discovery.
                            runCatching { sock.send(DatagramPacket(bytes, bytes.size, group, 3702)) }
                        }
                        probes++
                    }
                    try {
                        val pkt = DatagramPacket(buf, buf.size)
                        sock.receive(pkt)
                        // One datagram may carry several matches.
                        for (m in WsDiscovery.parse(String(pkt.data, 0, pkt.length))) {
                            // The address comes from the match, or else from the sender. Matches
                            // are keyed by endpoint, so answers to the repeated probes are counted
                            // only once.
                            val host = m.host ?: pkt.address.hostAddress
                            if (host != null && IpUrl.isLocal(host) && !found.containsKey(m.endpoint)) {
                                found[m.endpoint] = m
                            }
                        }
                    } catch (_: SocketTimeoutException) {
                        // keep looping until [end]
                    }
                }
            }
        } catch (e: Exception) {
            // Only the exception's class is logged. Whatever arrived before the failure is still
            // returned below.
            Log.w(TAG, "ipcam: discovery failed (${e.javaClass.simpleName})")
        } finally {
            runCatching { lock.release() }
        }
        Log.i(TAG, "ipcam: discovery found ${found.size}: " +
            found.values.joinToString { "${it.host} ${it.name ?: ""}" })
        return found.values.toList()
    }

    // ── Adding ─────────────────────────────────────────────────────────────

    fun discoverJson(ctx: Context): Report {
        // Hosts of stored cameras, used to mark each found camera as already added.
        val added = cameras(ctx).map { it.host }.toSet()
        val found = JSONArray()
        for (c in discover(ctx)) {
            // A match without a parsed host is left out of the list.
            val host = c.host ?: continue
            found.put(JSONObject()
                .put("xaddr", c.xaddr).put("host", host)
                .put("name", c.name ?: host).put("hardware", c.hardware ?: "")
                .put("brand", IpPresets.guess(c.name, c.hardware))
                .put("added", host in added))
        }
        // Always ok true, even when nothing answered, because discovery itself doesn't fail.
        return Report(
            if (found.length() == 0) "No ONVIF cameras answered on this Wi-Fi."
            else "${found.length()} found.",
            JSONObject().put("ok", true).put("found", found))
    }

    /** Add a camera that answered WS-Discovery, given its ONVIF URL and login.
     *  The first stream is tried before anything is stored. */
    fun addOnvif(ctx: Context, xaddr: String, user: String, password: String, name: String?): Report {
        // The host must pass IpUrl.isLocal before any request is sent.
        val host = IpUrl.host(xaddr)?.takeIf { IpUrl.isLocal(it) }
            ?: return fail("That isn't a camera on your home network.")
        try {
            // Only a stored ONVIF camera on the same host blocks a new one. A camera added by hand
            // on that host does not.
            if (cameras(ctx).any { it.host == host && it.onvif != null }) return fail("This camera is already added.")
            val t0 = System.currentTimeMillis()
            // The clock first and unauthenticated, so the logins after it can be
            // stamped in the camera's own time.
            val clock = try {
                // Sent with no login and offset 0. Any failure leaves the offset at 0.
                Onvif.time(soap(xaddr, Onvif.getSystemDateAndTime, null, null, 0))
            } catch (_: Throwable) { null }
            // For example, a camera clock 90 s ahead gives an offset of 90000, and every later
            // envelope is stamped with phone time plus 90 s.
            val offset = if (clock != null) clock - System.currentTimeMillis() else 0L

            val info = try {
                // Device information is the first request that carries the login, so a wrong
                // password is found here.
                Onvif.info(soap(xaddr, Onvif.getDeviceInformation, user, password, offset))
            } catch (e: Throwable) {
                // An unnamed camera is fine; a wrong password is not, and the answer
                // changes the sentence the user reads.
                if (e is OnvifError && e.auth) throw e
                null
            }

            // This call and the profile call below are not wrapped. Their OnvifError or network
            // failure reaches the catch blocks at the end.
            val caps = Onvif.capabilities(soap(xaddr, Onvif.getCapabilities, user, password, offset))
                ?: return fail("The camera didn't say where its video is.")
            val onvif = caps.media ?: return fail("The camera has no ONVIF video service. Add it by its RTSP address instead.")
            // Service addresses are passed through IpUrl.onHost with the camera's host. A null
            // result counts as having no media service.
            val media = IpUrl.onHost(onvif, host) ?: return fail("The camera has no ONVIF video service. Add it by its RTSP address instead.")
            // The event service is optional, and a camera without one watches by stills or frames
            // instead.
            val events = caps.events?.let { IpUrl.onHost(it, host) }

            val profiles = Onvif.profiles(soap(media, Onvif.getProfiles, user, password, offset))
            if (profiles.isEmpty()) return fail("The camera lists no video streams.")

            val brand = IpPresets.guess(info?.manufacturer, info?.model, name)

            // Whether the camera's event service hands out a pull point; the test
            // subscription is dropped again right away.
            val pull = events != null && try {
                val rx = Onvif.pullPoint(soap(events, Onvif.createPullPoint(60), user, password, offset))
                    ?.let { IpUrl.onHost(it, host) }
                // Best effort: a refusal to unsubscribe is the camera's, not ours.
                if (rx != null) try {
                    soap(rx, Onvif.unsubscribe, user, password, offset,
                        Onvif.addressing("http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeRequest", rx), 4000)
                } catch (_: Throwable) {}
                rx != null
            } catch (_: Throwable) { false }

            // Group by source: one group is one lens. Best stream first within a group.
            val sources = profiles.groupBy { it.source }.values
            val added = sources.mapIndexedNotNull { n, group ->
                val sorted = group.sortedWith(OnvifAreaComparator())
                val streams = sorted.mapNotNull { p ->
                    val url = runCatching { Onvif.uri(soap(media, Onvif.getStreamUri(p.token), user, password, offset)) }
                        .getOrNull() ?: return@mapNotNull null
                    // A profile counts as H.265 when its encoding text contains "265" or "HEVC".
                    Stream(IpUrl.onHost(url, host), p.name, p.width, p.height,
                        p.encoding.contains("265") || p.encoding.contains("HEVC"))
                }.distinctBy { it.url }
                if (streams.isEmpty()) return@mapIndexedNotNull null
                // One still address per lens, from its best profile.
                val snap = runCatching { Onvif.uri(soap(media, Onvif.getSnapshotUri(sorted.first().token), user, password, offset)) }
                    .getOrNull()?.let { IpUrl.onHost(it, host) }?.takeIf { it.startsWith("http") }
                // Names are chosen in order: the typed name, then "<brand label or manufacturer>
                // <model>", then "Camera <host>". For example, brand "generic" with manufacturer M
                // and model X1 gives "M X1".
                val base = name?.trim()?.takeIf { it.isNotEmpty() }
                    ?: info?.model?.takeIf { it.isNotBlank() }
                        ?.let { "${brandLabel(brand).let { b -> if (b == "Camera") null else b } ?: info.manufacturer} $it" }
                    ?: "Camera $host"
                val label = if (sources.size > 1) "$base · ${n + 1}" else base
                // All lenses share the device's ONVIF address, login, clock offset and host.
                Cam(newId(ctx), label, brand, host, xaddr, media,
                    if (pull) events else null,
                    user, password, streams, snap, if (pull) "camera" else "defender",
                    true, info?.model ?: "", info?.serial ?: "", offset, System.currentTimeMillis())
            }
            // Reached when every group lost all its stream URIs.
            if (added.isEmpty()) return fail("The camera gave no stream addresses.")

            // Try the stream before keeping anything. Credentials belong to the
            // camera, so a login that works for one works for every lens.
            val first = added.first()
            // Only the first lens's best stream is probed. When every stream is already H.265,
            // best is null, no probe runs, and the cameras are added anyway.
            val probe = first.best?.let { RtspClient(it.url, first.user, first.password).play(null, { false }, true) }
            when (probe?.reason) {
                RtspClient.Reason.AUTH -> return fail("The camera's video refused the username or password.")
                // Marking moves each camera's best to its next non-H.265 stream. Reasons other
                // than AUTH and H265 don't stop the add.
                RtspClient.Reason.H265 -> added.forEach { c -> c.best?.h265 = true }
                else -> {}
            }

            // The cameras are saved only after the probe, so none of the earlier returns leaves
            // anything stored.
            save(ctx, cameras(ctx) + added)
            Journal.add(ctx, "network", "Camera added: " + added.joinToString { it.name } + " (ONVIF, $host)", null)
            Log.i(TAG, "ipcam: added ${added.size} from $host in " +
                "${System.currentTimeMillis() - t0} ms (events: $pull, still: ${added.first().snapshot != null}, " +
                "clock off ${offset / 1000} s)")
            // start() launches watchers for the newly added cameras.
            start(ctx)
            homeChanged(ctx)
            return Report("Added ${added.size} camera" + (if (added.size > 1) "s" else "") + ".",
                JSONObject().put("ok", true).put("state", "added").put("cameras", JSONArray().apply {
                    added.forEach { put(it.id) }
                }))
        } catch (e: OnvifError) {
            return fail(if (e.auth) "The camera refused the username or password." else "The camera answered with an error (${e.message}).")
        } catch (e: Exception) {
            // Anything else, such as a SecurityException from http() or a timeout, is reported by
            // its class name.
            Log.w(TAG, "ipcam: add $host failed (${e.javaClass.simpleName}: ${e.message})")
            return fail("Defender couldn't reach the camera (${e.javaClass.simpleName}).")
        }
    }

    /** Tells the home bridge the camera list changed. Best-effort, on its own
     *  thread, so adding a camera never waits on or fails because of the bridge. */
    private fun homeChanged(ctx: Context) {
        // runCatching swallows any failure inside the thread.
        Thread({ runCatching { HomeBridge.blinkCamerasChanged(ctx) } }, "bridavex-ipcam-home").start()
    }

    /** Add a camera by hand, given its address and how it spells its streams. */
    fun addManual(ctx: Context, brand: String, host: String?, url: String?, channels: Int, user: String, password: String, name: String?): Report {
        // Holds one stream list per channel, and each list becomes one Cam.
        val groups: List<List<Stream>>
        val h = if (!url.isNullOrBlank()) {
            if (!url.startsWith("rtsp://")) return fail("The address starts with rtsp://")
            val (clean, urlUser, urlPass) = IpUrl.split(url.trim())
            val parsedHost = IpUrl.host(clean)?.takeIf { IpUrl.isLocal(it) }
                ?: return fail("That isn't an address on your home network.")
            groups = listOf(listOf(Stream(clean, "main", 0, 0)))
            // A URL carrying its own login logs in with it, once.
            if (urlUser != null && user.isEmpty())
                // Calls again with the clean address and the embedded login, so the login is kept
                // in the Cam's user and password fields instead of inside the stream URL.
                return addManual(ctx, brand, host, clean, channels, urlUser, urlPass.orEmpty(), name)
            parsedHost
        } else {
            val h = host?.trim()?.takeIf { IpUrl.isLocal(it) }
                ?: return fail("Type the camera's IP address (like 192.168.1.64).")
            // Channels are clamped to 1..32, so 0 becomes 1 and 50 becomes 32. A brand with no
            // preset for any channel fails the whole add.
            groups = (1..channels.coerceIn(1, 32)).map { ch ->
                val (main, sub) = IpPresets.streams(brand, h, ch)
                    ?: return fail("Type the camera's RTSP address.")
                listOf(Stream(main, "main", 0, 0), Stream(sub, "sub", 0, 0))
            }
            h
        }

        // Only the first channel is tested, and the other channels are assumed to take the same
        // login.
        val first = groups.first().first()
        // Try it before keeping it. When the main stream is H.265 the second one is tried.
        var probe = RtspClient(first.url, user, password).play(null, { false }, true)
        // When the main stream answers H.265 and a sub stream exists, main is marked and the sub
        // stream is tried instead.
        if (probe.reason == RtspClient.Reason.H265 && groups.first().size > 1) {
            groups.first()[0].h265 = true
            probe = RtspClient(groups.first()[1].url, user, password).play(null, { false }, true)
        }
        // Only ENDED counts as success, and every other reason returns a message worded for that
        // reason.
        when (probe.reason) {
            RtspClient.Reason.ENDED -> {}
            RtspClient.Reason.AUTH -> return fail("The camera refused the username or password.")
            RtspClient.Reason.UNREACHABLE -> return fail(
                "Nothing answered at $h on port 554. Check the address, and that RTSP is on in the camera's app.")
            RtspClient.Reason.H265 -> return fail(
                "This camera sends H.265 only. Set its stream to H.264 in its app or web page (its sub stream is often H.264).")
            else -> return fail("The camera didn't give a stream at that address (${probe.detail}).")
        }
        // When the main stream turns out to be H.265, mark every channel's main stream.
        if (groups.first().size > 1 && !groups.first()[0].h265 &&
            RtspClient(groups.first()[0].url, user, password).play(null, { false }, true).reason == RtspClient.Reason.H265)
            groups.forEach { g -> g.firstOrNull()?.h265 = true }

        // For example, brand "generic" with no typed name gives "Camera <host>", while a known
        // brand gives "<label> <host>".
        val model = brandLabel(brand)
        val named = name?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (model == "Camera") "Camera $h" else "$model $h"
        // Hand-added cameras have no ONVIF addresses, clock offset 0, and motion "defender". The
        // snapshot address comes from IpPresets with the 1-based channel number.
        val added = groups.mapIndexed { i, streams ->
            Cam(newId(ctx), if (groups.size > 1) "$named · ${i + 1}" else named,
                brand, h, null, null, null,
                user, password, streams, IpPresets.snapshot(brand, h, i + 1),
                "defender", true, "", "", 0, System.currentTimeMillis())
        }
        save(ctx, cameras(ctx) + added)
        Journal.add(ctx, "network", "Camera added: " + added.joinToString { it.name } + " (RTSP, $h)", null)
        start(ctx)
        homeChanged(ctx)
        return Report("Added ${added.size} camera" + (if (added.size > 1) "s" else "") + ".",
            JSONObject().put("ok", true).put("state", "added").put("cameras", JSONArray().apply {
                added.forEach { put(it.id) }
            }))
    }

    /** Rename, turn on or off, pick where motion comes from, or change the login. */
    fun update(ctx: Context, id: String, body: String): Report {
        // A blank body counts as "{}", so it changes nothing but still restarts the watcher.
        val o = try { JSONObject(body.ifBlank { "{}" }) } catch (_: Throwable) { return fail("Unreadable.") }
        val list = cameras(ctx)
        val c = list.firstOrNull { it.id == id } ?: return fail("No such camera.")
        // A name is trimmed and cut to 60 characters, and a blank one is ignored.
        o.optString("name").trim().takeIf { it.isNotEmpty() }?.let { c.name = it.take(60) }
        if (o.has("enabled")) c.enabled = o.optBoolean("enabled")
        val motion = o.optString("motion")
        // && binds tighter than ||, so "camera" is accepted only when an events address is stored,
        // while "defender" is always accepted. Any other value leaves motion unchanged.
        if (motion == "camera" && c.events != null || motion == "defender") c.motion = motion
        // The user may be set to empty, but the password changes only when a non-empty one is
        // sent, so "" keeps the old password.
        val u = if (o.has("user")) o.optString("user") else null
        val p = if (o.has("password")) o.optString("password") else null
        if (u != null) c.user = u
        if (!p.isNullOrEmpty()) c.password = p
        // c is the cached object itself, so saving the same list persists the changes made above.
        save(ctx, list)
        // Restart so the watcher talks on the login it has, not the old one.
        watchers.remove(id)?.stop()
        start(ctx)
        homeChanged(ctx)
        return json(ctx)
    }

    fun remove(ctx: Context, id: String): Report {
        val list = cameras(ctx)
        val c = list.firstOrNull { it.id == id } ?: return fail("No such camera.")
        // The watcher is stopped before the camera leaves the list.
        watchers.remove(id)?.stop()
        // Removes that exact Cam from the list.
        save(ctx, list - c)
        stills.remove(id)
        Journal.add(ctx, "network", "Camera removed: ${c.name}", null)
        homeChanged(ctx)
        return json(ctx)
    }

    // ── Still and live ─────────────────────────────────────────────────────

    /** A JPEG from the camera's snapshot address, or null. */
    private fun snapshot(c: Cam, timeoutMs: Int = 6000): ByteArray? {
        val url = c.snapshot ?: return null
        val r = runCatching { http("GET", url, user = c.user, password = c.password, timeoutMs = timeoutMs) }.getOrNull()
            ?: return null
        // Accepted only on status 200 with more than 4 bytes that start with FF D8, the JPEG
        // start-of-image marker. Any other answer, an error, or a refused address gives null.
        return if (r.code == 200 && r.bytes.size > 4 && r.bytes[0] == 0xFF.toByte() && r.bytes[1] == 0xD8.toByte()) r.bytes else null
    }

    /** One frame decoded off the best stream, as a JPEG. */
    private fun grab(c: Cam): ByteArray? {
        val main = c.best ?: return null
        var pic: ByteArray? = null
        // The callback keeps only the first decoded frame, encoded by Frames.jpeg.
        val decoder = FrameDecoder(0L) {
            if (pic == null) pic = Frames.jpeg(it)
        }
        try {
            RtspClient(main.url, c.user, c.password).play(GrabSink(decoder),
                { pic != null }, listenAudio = false, decodeMaxEdge = 8000)
        } finally {
            // The decoder is closed even when play throws.
            decoder.close()
        }
        return pic
    }

    /** A freeze-frame: from the camera's JPEG endpoint when it has one, otherwise
     *  one frame grabbed off the RTSP. Cached, so a page that polls doesn't pull
     *  a picture per request. */
    fun still(ctx: Context, id: String): Pair<ByteArray, Long>? {
        val c = camera(ctx, id) ?: return null
        val now = System.currentTimeMillis()
        var cached = stills[id]
        // Cached stills are fresh for 5 s with a snapshot address and for 60 s otherwise. For
        // example, an RTSP-only still taken 40 s ago is returned without a new grab.
        if (cached != null && now - cached.at < if (c.snapshot != null) 5_000 else 60_000) return cached.jpeg to cached.at
        if (c.snapshot != null) {
            // A failed snapshot falls through to a grab from the stream.
            snapshot(c)?.let {
                stills[id] = Still(it, now)
                return it to now
            }
        }
        // add() is false while this camera's grab still runs, so callers in the meantime start
        // nothing new.
        if (grabbing.add(id)) {
            val t = Thread({
                try {
                    grab(c)?.let { stills[id] = Still(it, System.currentTimeMillis()) }
                } finally {
                    grabbing.remove(id)
                }
            }, "bridavex-ipcam-still").apply { start() }
            // Wait only for the first picture of this camera, bounded. Later
            // requests get the older picture while a grab runs.
            if (cached == null) t.join(9000)
        }
        // The newest picture in the map wins, then the older cached one, and null if there is
        // neither.
        stills[id]?.let { cached = it }
        return cached?.let { it.jpeg to it.at }
    }

    /** Plays one camera into [sink]. Returns null when it played, else a
     *  sentence for the user. */
    fun live(ctx: Context, id: String, tick: () -> Unit, cancelled: () -> Boolean, sink: LiveSink, small: Boolean = false): String? {
        val c = camera(ctx, id) ?: return "No such camera."
        // A stream that turns out to be H.265 is marked and the next one tried.
        repeat(c.streams.size) {
            // No non-H.265 stream of the wanted kind is left.
            val s = (if (small) c.small else c.best) ?: return "This camera sends H.265 only; Defender needs H.264 (set it in the camera's app)."
            // A new AAC encoder is made for each try and closed in finally.
            val audio = PcmToAac { sink.adts(it) }
            val r = try {
                // tick runs once for each picture, before the picture reaches the sink; AAC
                // passes through and PCM goes through the encoder.
                RtspClient(s.url, c.user, c.password) { Log.i(TAG, "ipcam ${c.name}: $it") }
                    .play(LiveOutSink(tick, sink, audio), cancelled)
            } finally {
                audio.close()
            }
            if (r.reason == RtspClient.Reason.H265) {
                s.h265 = true
                // s belongs to a cached Cam, so saving the cached list persists the mark.
                save(ctx, cameras(ctx))
                return@repeat
            }
            Log.i(TAG, "ipcam ${c.name}: live ended: $r")
            // A play that ended ok means the video played, and null tells the caller there is no
            // error.
            if (r.ok) return null
            if (r.reason == RtspClient.Reason.AUTH) return "The camera refused the username or password."
            if (r.reason == RtspClient.Reason.UNREACHABLE) return "The camera didn't answer on the Wi-Fi."
            return "No video came from the camera (${r.detail})."
        }
        return "This camera sends H.265 only; Defender needs H.264 (set it in the camera's app)."
    }

    /** Writes a camera's live stream to [out] as an HTTP response carrying MPEG-TS;
     *  [delivered] is called as each picture goes out. */
    fun stream(ctx: Context, id: String, out: OutputStream, delivered: () -> Unit): String? {
        // The same sink as the Nest stream's: the header with the first picture, then pictures
        // and sound muxed, through a 64 KiB buffer flushed per picture. The cancel check is
        // always false, so play runs until the stream ends or a write throws.
        return live(ctx, id, { }, { false }, StreamSink(Ref.BooleanRef(), BufferedOutputStream(out, 65536),
            Ref.ObjectRef(), Ref.LongRef(), delivered))
    }

    // ── Motion ─────────────────────────────────────────────────────────────

    fun start(ctx: Context) {
        // The application context is handed to watcher threads that outlive any caller.
        val app = ctx.applicationContext
        // Stop the watchers of cameras that were removed or turned off.
        val wanted = cameras(app)
        // The keys are copied, so entries can be removed while looping.
        for (id in watchers.keys.toList()) {
            val alive = wanted.any { it.id == id && it.enabled }
            if (!alive) watchers.remove(id)?.stop()
        }
        // A watcher is created when none exists or when the old one's thread died or was stopped.
        // For example, one whose loop broke because the camera was disabled is replaced after it
        // is enabled again.
        wanted.filter { it.enabled && watchers[it.id]?.alive != true }.forEach { c ->
            val w = Watcher(app, c.id)
            w.begin()
            watchers[c.id] = w
        }
        // Clear evidence older than the keeping period.
        if (wanted.isNotEmpty()) runCatching { evidence.purge(app) }
    }

    /** A name for a kept item that isn't taken yet: [at], or the next free number after it. */
    private fun uniqueId(ctx: Context, at: Long): Long {
        var id = at
        // For example, at=1000 with 1000.json and 1001.json already present gives 1002.
        while (File(evidence.dir(ctx), "$id.json").exists()) id++
        return id
    }

    /**
     * One thread per camera. stopped, recording and busyUntil are volatile because the clip thread
     * and the watch thread both touch them, while toldDown and downSince are used only on the
     * watch thread.
     */
    internal class Watcher(val ctx: Context, val id: String) {
        private var thread: Thread? = null
        @Volatile private var stopped = false
        @Volatile private var recording = false
        @Volatile private var busyUntil = 0L
        private var toldDown = false
        private var downSince = 0L

        val alive: Boolean get() = thread?.isAlive == true && !stopped

        fun begin() {
            thread = Thread({ loop() }, "bridavex-ipcam-$id").also { it.start() }
        }

        /**
         * interrupt wakes a sleep, which makes the loop break on InterruptedException.
         */
        fun stop() {
            stopped = true
            thread?.interrupt()
        }

        /**
         * The camera is read again each time, so disabling or removing it ends the loops.
         */
        private fun cam(): Cam? = camera(ctx, id)?.takeIf { it.enabled }

        private fun loop() {
            // Backoff: a working session waits 5 s, and failures double the wait up to 60 s, so
            // the waits go 10 s, 20 s, 40 s, 60 s, 60 s.
            var failures = 0
            var wait = 5_000L
            while (!stopped) {
                val c = cam() ?: break
                // Event mode is used only while failures is below 3. Only event sessions change
                // the failure count.
                val useEvents = c.motion == "camera" && c.events != null && failures < 3
                val worked = try {
                    when {
                        useEvents -> events(c)
                        // snapshotsWork fetches one snapshot as a test before the snapshot mode is
                        // chosen.
                        c.snapshot != null && snapshotsWork(c) -> snapshots(c)
                        else -> frames(c)
                    }
                } catch (_: InterruptedException) { break }
                catch (e: Exception) {
                    Log.w(TAG, "ipcam ${c.name}: watch failed (${e.javaClass.simpleName}: ${e.message})")
                    false
                }
                // After three failed event sessions in a row Defender watches instead.
                if (useEvents) if (worked) failures = 0 else failures++
                // A camera whose cable is out isn't silent, it's unreachable.
                reachable(c, worked || answers(c))
                wait = if (worked) 5_000L else minOf(wait * 2, 60_000L)
                try { Thread.sleep(wait) } catch (_: InterruptedException) { break }
            }
        }

        /** Whether the camera takes a TCP connection on its RTSP port. */
        private fun answers(c: Cam): Boolean {
            // The best stream's URL is used, or else the first stream's. An empty stream list
            // throws inside runCatching and gives false.
            val uri = runCatching { URI(c.best?.url ?: c.streams.first().url) }
                .getOrNull() ?: return false
            return try {
                Socket().use {
                    // Uses the URL's port, or 554 when none is given, with a 3 s connect timeout.
                    it.connect(InetSocketAddress(
                        uri.host, if (uri.port > 0) uri.port else 554), 3000)
                }
                true
            } catch (_: Throwable) { false }
        }

        /** Keeps the online state, and says so once a camera has been away for
         *  ten minutes rather than at the first failed check. */
        fun reachable(c: Cam, ok: Boolean) {
            val now = System.currentTimeMillis()
            if (ok) {
                // "Back on the Wi-Fi" is logged only after an offline notice was sent.
                if (toldDown) {
                    Journal.add(ctx, "network", "${c.name} is back on the Wi-Fi", null)
                }
                downSince = 0; toldDown = false
                IpCams.online[c.id] = true
                return
            }
            // The online map is updated on every check, but the notice waits until the camera has
            // been down for ten minutes.
            IpCams.online[c.id] = false
            if (downSince == 0L) downSince = now
            // For example, a camera first failing at minute 0 is notified on the first failed
            // check after minute 10, and once only until it answers again.
            if (!toldDown && now - downSince > 10 * 60_000L) {
                toldDown = true
                Ntfy.send(ctx, "${c.name} is offline",
                    "Defender can't reach this camera on the Wi-Fi since ${hhmm.format(Date(downSince))}" +
                        ": no power there, unplugged, or its address changed.",
                    priority = 3, tags = listOf("movie_camera"),
                    click = "bridavex://ipcam", event = "ipcam-offline")
            }
        }

        /** Motion from the camera's own ONVIF events. */
        private fun events(c: Cam): Boolean {
            // Asks for a 120 s subscription. The watcher renews it every minute below.
            val created = soap(c.events!!, Onvif.createPullPoint(120), c.user, c.password, c.offsetMs)
            // No usable subscription address counts as a failed session.
            val sub = Onvif.pullPoint(created)?.let { IpUrl.onHost(it, c.host) } ?: return false
            Log.i(TAG, "ipcam ${c.name}: listening to the camera's motion events")
            reachable(c, true)
            var lastRenew = System.currentTimeMillis()
            try {
                while (!stopped) {
                    val still = cam() ?: break
                    // Leaving because motion was switched away from "camera", or because the
                    // camera is gone, returns true, so no failure is counted.
                    if (still.motion != "camera") break
                    // Renew long before the subscription can expire, or a quiet hour
                    // turns into a dead hour.
                    if (System.currentTimeMillis() - lastRenew > 60_000) {
                        lastRenew = System.currentTimeMillis()
                        // A failed renewal is ignored. The next pull that fails ends the session
                        // through its exception.
                        runCatching { soap(sub, Onvif.renew(120), c.user, c.password, c.offsetMs,
                            Onvif.addressing("http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/RenewRequest", sub)) }
                    }
                    // Uses a 20 s read timeout. Any exception here goes up to loop() and counts as
                    // a failed session.
                    val pulled = soap(sub, Onvif.pullMessages(10, 20), c.user, c.password, c.offsetMs,
                        Onvif.addressing("http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/PullMessagesRequest", sub),
                        timeoutMs = 20000)
                    // Only the first event that changed and passes isTrigger fires, and the last
                    // part of its topic labels the motion.
                    val hit = Onvif.events(pulled).firstOrNull { it.changed && it.isTrigger }
                    if (hit != null) motion(c, "camera: ${hit.topic.substringAfterLast('/')}", null)
                }
            } finally {
                // Unsubscribing is best effort, with a 4 s timeout.
                runCatching {
                    soap(sub, Onvif.unsubscribe, c.user, c.password, c.offsetMs,
                        Onvif.addressing("http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeRequest", sub), 4000)
                }
            }
            return true
        }

        private fun snapshotsWork(c: Cam): Boolean = IpCams.snapshot(c) != null

        /** Still JPEGs every two seconds, diffed here. */
        private fun snapshots(c: Cam): Boolean {
            Log.i(TAG, "ipcam ${c.name}: motion from its stills, every 2 s")
            val diff = MotionDiff()
            var fails = 0
            while (!stopped && cam() != null) {
                val t0 = System.currentTimeMillis()
                val jpeg = snapshot(c)
                if (jpeg == null) {
                    if (++fails >= 5) return false
                } else {
                    fails = 0
                    reachable(c, true)
                    // Each good still also refreshes the still() cache.
                    stills[c.id] = Still(jpeg, t0)
                    // No detection while a clip is being recorded.
                    if (!recording) {
                        val grey = Frames.grey(jpeg)
                        // When feed reports motion, the diff is reset so the next comparison
                        // starts fresh. lastArea 0.237, for example, reads "23% changed".
                        if (grey != null && diff.feed(grey)) {
                            motion(c, "Defender (${(diff.lastArea * 100).toInt()}% changed)", jpeg)
                            diff.reset()
                        }
                    }
                }
                // One still every two seconds, at least 200 ms apart.
                Thread.sleep(maxOf(200, 2000 - (System.currentTimeMillis() - t0)))
            }
            // Reached when the watcher stops or the camera is gone.
            return true
        }

        /** No usable snapshot and no event service: decode the low stream here. */
        private fun frames(c: Cam): Boolean {
            // When every stream is H.265, there is nothing to decode and the session fails.
            val s = c.small ?: return false
            val diff = MotionDiff()
            var lastStill = 0L
            val shot = Ref.ObjectRef<ByteArray?>()
            val decoder = FrameDecoder(1000L) {
                val now = System.currentTimeMillis()
                // A still is stored from the decoded stream at most once every 10 s.
                if (now - lastStill > 10_000) {
                    lastStill = now
                    Frames.jpeg(it, 960)?.let { j -> stills[c.id] = Still(j, now) }
                }
                // No detection while a clip is being recorded.
                if (!recording && diff.feed(Frames.grey(it))) {
                    shot.element = Frames.jpeg(it)
                    diff.reset()
                }
            }
            Log.i(TAG, "ipcam ${c.name}: motion from its ${s.label} stream, decoded on Defender")
            try {
                val r = RtspClient(s.url, c.user, c.password)
                    .play(WatcherFramesSink(decoder, this, c, shot, diff), { stopped || cam() == null }, listenAudio = false)
                if (r.reason == RtspClient.Reason.H265) {
                    // The mark is saved, so on the next pass small picks another stream or returns
                    // false.
                    s.h265 = true
                    save(ctx, cameras(ctx))
                }
                return r.ok
            } finally {
                decoder.close()
            }
        }

        fun motion(c: Cam, how: String, still: ByteArray?) {
            val now = System.currentTimeMillis()
            // One clip at a time, then 15 s of quiet after each clip ends. Motion before the
            // clip's end plus 15 s is dropped.
            if (recording || now < busyUntil) return
            recording = true
            lastMotion[c.id] = now
            Log.i(TAG, "ipcam ${c.name}: motion ($how)")
            // Recording runs on its own thread, so detection loops keep running while recording
            // suppresses their checks.
            Thread({
                try { record(c, how, still, now) }
                catch (e: Exception) {
                    Log.w(TAG, "ipcam ${c.name}: clip failed (${e.javaClass.simpleName})")
                } finally {
                    recording = false
                    busyUntil = System.currentTimeMillis() + 15_000
                }
            }, "bridavex-ipcam-clip").start()
        }

        private fun record(c: Cam, how: String, trigger: ByteArray?, at: Long) {
            val main = c.best ?: return
            val out = File(ctx.cacheDir, "ipcam-${c.id}-$at.mp4")
            // The clip is recorded from the best stream into a cache file, which is deleted before
            // the method ends.
            val clip = ClipWriter(out, 10_000L)
            val done = Ref.BooleanRef()
            // The play is cancelled once ClipWriter.picture reports the clip full or the watcher
            // stops.
            val result = RtspClient(main.url, c.user, c.password)
                .play(WatcherRecordSink(clip, done), { done.element || stopped }, listenAudio = false, decodeMaxEdge = 8000)
            // close() reports whether the clip is worth keeping. If not, the file is deleted and
            // treated as absent.
            val kept = clip.close()
            var clipFile: File? = out
            if (!kept) { out.delete(); clipFile = null }
            if (result.reason == RtspClient.Reason.H265) {
                main.h265 = true
                save(ctx, cameras(ctx))
            }

            // The trigger frame is used, or else a fresh snapshot, or nothing.
            var still = trigger ?: snapshot(c)
            val eyes = if (still != null) CameraLook.image(ctx, still) else null
            val moving = clipFile?.let { CameraLook.clip(ctx, it) }
            if (moving != null) {
                // A markup that failed to encode leaves the raw trigger.
                val frame = moving.still
                // A marked-up frame from the clip replaces the picture, and the frame is recycled
                // once encoded.
                if (frame != null) {
                    val marked = CameraLook.jpeg(frame)
                    frame.recycle()
                    if (marked != null) still = marked
                }
            }
            // The first kind in this order that either look reported wins. For example, "animal"
            // from the still and "person" from the clip gives "person". Neither gives null, stored
            // as "unknown".
            val see = listOfNotNull(eyes, moving?.kind).let { seen ->
                listOf("person", "vehicle", "animal", "nothing").firstOrNull { it in seen }
            }
            // The picture chosen here also becomes the camera's current still.
            if (still != null) stills[c.id] = Still(still, at)

            synchronized(recent) {
                recent.addFirst(Seen(c.name, c.id, at, see ?: "unknown", how))
                while (recent.size > 30) recent.removeLast()
            }
            Log.i(TAG, "ipcam ${c.name}: clip ${(clipFile?.length() ?: 0) / 1024} KB " +
                "(${clip.pictures} pictures) → ${see ?: "couldn't look"}")

            // Only a person is kept as evidence; anything seen is alerted.
            var keptAs: String? = null
            try {
                // Only a person is reported to HomeCameras and HelpWatch and kept, named by
                // uniqueId. keptAs is set only when keep succeeds.
                if (see == "person") {
                    runCatching { HomeCameras.person(ctx, "ip", c.id) }
                    clipFile?.let { HelpWatch.checkClip(ctx, it, c.name) }
                    if (evidence.keep(ctx, uniqueId(ctx, at), c.name, at, clipFile, null, still))
                        keptAs = if (clipFile != null) "clip" else "picture"
                }
                // Any kind other than "nothing" is alerted, and keptAs tells the alert text what
                // was kept.
                if (see != null && see != "nothing") {
                    val alert = CameraAlert.compose(brandLabel(c.brand), "ipcam", c.name, setOf(see), 1,
                        hhmm.format(Date(at)), keepDays(ctx), keptAs)
                    Ntfy.send(ctx, alert.title, alert.text,
                        priority = alert.priority, tags = listOf(alert.tag),
                        click = "bridavex://ipcam", event = alert.event)
                }
            } finally {
                // The clip in the cache is only temporary.
                if (clipFile != null && clipFile.exists()) clipFile.delete()
            }
        }
    }

    // ── Evidence ring ──────────────────────────────────────────────────────
    //
    // Storing, listing and freeing kept evidence is [CameraEvidence]'s work.

    fun evidence(ctx: Context) = evidence.list(ctx)

    /**
     * These pass straight through to the CameraEvidence store, which is built with this object's
     * keepDays.
     */
    fun evidenceFile(ctx: Context, id: String, still: Boolean) = evidence.file(ctx, id, still)

    fun deleteEvidence(ctx: Context, id: String) = evidence.delete(ctx, id)

    fun latestStill(ctx: Context, name: String) = evidence.latestStill(ctx, name)

    // ── JSON ───────────────────────────────────────────────────────────────

    fun json(ctx: Context): Report {
        // The password is never sent out, only whether one is set. A camera's online value is JSON
        // null until it has been checked, and h264 means some stream isn't H.265.
        val list = cameras(ctx).map { c ->
            JSONObject()
                .put("id", c.id).put("name", c.name).put("brand", c.brand)
                .put("brandLabel", brandLabel(c.brand)).put("host", c.host)
                .put("model", c.model).put("onvif", c.onvif != null)
                .put("user", c.user).put("hasPassword", c.password.isNotEmpty())
                .put("enabled", c.enabled).put("motion", c.motion)
                .put("canCameraMotion", c.events != null)
                .put("still", c.snapshot != null)
                // Whether it answers right now.
                .put("online", online[c.id] ?: JSONObject.NULL)
                .put("lastMotion", lastMotion[c.id] ?: JSONObject.NULL)
                .put("h264", c.best != null)
                .put("streams", JSONArray().apply {
                    c.streams.forEach { put(JSONObject().put("label", it.label)
                        .put("w", it.width).put("h", it.height).put("h265", it.h265)) }
                })
        }
        val events = JSONArray()
        // Up to 20 of the newest results are read under the same lock that record() writes under.
        synchronized(recent) {
            recent.take(20).forEach {
                events.put(JSONObject().put("camera", it.camera).put("id", it.id)
                    .put("at", it.at).put("kind", it.kind).put("how", it.how))
            }
        }
        val presets = JSONArray()
        IpPresets.all.forEach {
            presets.put(JSONObject().put("id", it.id).put("label", it.label)
                .put("user", it.user).put("note", it.note))
        }
        return Report(
            if (list.isEmpty()) "No cameras added." else "${list.size} cameras.",
            JSONObject()
                .put("keepDays", keepDays(ctx))
                .put("cameras", JSONArray(list))
                .put("events", events)
                .put("presets", presets))
    }

    /** Sets how many days evidence is kept, 1 to 30; anything else is ignored. */
    fun settings(ctx: Context, keepDays: Int?): Report {
        // For example, 0 or 31 is ignored and null leaves the setting. The current list is
        // returned either way.
        if (keepDays != null && keepDays in 1..30) {
            prefs(ctx).edit().putInt("keepDays", keepDays).apply()
        }
        return json(ctx)
    }

    fun add(ctx: Context, body: String): Report {
        // The user is trimmed but the password is not. A blank name counts as none.
        val o = try { JSONObject(body) } catch (_: Throwable) { return fail("Unreadable.") }
        val user = o.optString("user").trim()
        val password = o.optString("password")
        val name = o.optString("name").takeIf { it.isNotBlank() }
        // An xaddr starting with "http" selects ONVIF. Since addOnvif always returns a Report, the
        // manual path runs only without one, with brand defaulting to "generic" and channels to 1.
        return o.optString("xaddr").takeIf { it.startsWith("http") }?.let {
            addOnvif(ctx, it, user, password, name)
        } ?: addManual(ctx, o.optString("brand", "generic"), o.optString("host").takeIf { it.isNotBlank() },
            o.optString("url").takeIf { it.isNotBlank() }, o.optInt("channels", 1),
            user, password, name)
    }
}
