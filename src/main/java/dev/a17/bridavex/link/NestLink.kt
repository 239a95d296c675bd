/*
 * Links the app to Google's Smart Device Management cameras. setup() saves a project and client in
 * private preferences, authStart() and authFinish() run an OAuth code exchange, and token()
 * refreshes the saved tokens on demand for sdm() and command(), which carry every device call.
 * start() launches one background thread that polls a Pub/Sub subscription and groups each burst
 * of events into a Visit keyed by session. For each visit it fetches a still and a clip once, and
 * finish() settles the result, keeps evidence and sends one alert. The cached device list, the
 * visits map and the recent deque live in this singleton, and json() reads them to report state to
 * the app.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Nest cameras through Google's Smart Device Management API: OAuth sign-in,
 * the device list, Pub/Sub pull for the events, stills, clips and live view.
 */
object NestLink {

    private const val TAG = "BridavexLink"
    /**
     * A whole project ID of 8 to 64 letters, digits or hyphens; "my-proj-01" passes, and "my_proj"
     * fails on the underscore and on its length.
     */
    private val PROJECT = Regex("""^[A-Za-z0-9-]{8,64}$""")
    /**
     * Digits (6 to 20), a hyphen, 10 to 64 lowercase letters or digits, then the fixed suffix;
     * "123456-abcdefghij.apps.googleusercontent.com" passes.
     */
    private val CLIENT = Regex("""^[0-9]{6,20}-[a-z0-9]{10,64}\.apps\.googleusercontent\.com$""")
    /**
     * The cloud project segment is 6 to 63 characters, starts with a letter and ends with a letter
     * or digit; the subscription name starts with a letter and is 3 to 255 characters long.
     */
    private val SUBSCRIPTION =
        Regex("""^projects/[a-z][a-z0-9-]{4,61}[a-z0-9]/subscriptions/[A-Za-z][A-Za-z0-9._~%+-]{2,254}$""")

    // ---- Config / setup ---------------------------------------------------

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("nest", Context.MODE_PRIVATE)

    /**
     * Only project and client are required; the secret and the subscription stay optional.
     */
    fun configured(ctx: Context) =
        prefs(ctx).getString("project", null) != null &&
            prefs(ctx).getString("client", null) != null

    /**
     * Linked means a refresh token is saved. lost() and unlink() remove it, which also ends the
     * watch loop.
     */
    fun linked(ctx: Context) = prefs(ctx).getString("refresh", null) != null

    /**
     * Seven days when never set; settings() only stores values from 1 to 30.
     */
    fun keepDays(ctx: Context) = prefs(ctx).getInt("keepDays", 7)

    /**
     * These return "" when unset. Sign-in paths call them after configured() has passed.
     */
    private fun project(ctx: Context) = prefs(ctx).getString("project", "")!!
    private fun client(ctx: Context) = prefs(ctx).getString("client", "")!!
    /**
     * A null secret selects the non-web redirect and callback scheme, and form() then drops
     * client_secret from token requests.
     */
    private fun secret(ctx: Context) = prefs(ctx).getString("secret", null)
    private fun subscription(ctx: Context) = prefs(ctx).getString("subscription", null)

    /**
     * Every failure path returns this shape: ok=false with state "error".
     */
    private fun fail(msg: String): Report =
        Report(msg, JSONObject().put("ok", false).put("state", "error"))

    /**
     * Blocking request that returns the status and body for any status code. It throws only on
     * connection or I/O failure, so every caller wraps it in runCatching.
     */
    private fun http(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String? = null,
        timeoutMs: Int = 30_000,
    ): Resp {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            // The connect timeout is fixed at 15 s; the read timeout comes from the caller, and
            // the Pub/Sub pull passes 100 s.
            c.connectTimeout = 15_000
            c.readTimeout = timeoutMs
            for ((k, v) in headers) c.setRequestProperty(k, v)
            if (body != null) {
                c.doOutput = true
                // The body must be written before responseCode is read, because reading the code
                // sends the request.
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            // For status 400 and up the body is read from errorStream. A missing stream or a
            // failed read gives an empty body instead of an exception, so NestParse.error then
            // sees "".
            val bytes = runCatching {
                (if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() }
            }.getOrNull() ?: ByteArray(0)
            return Resp(code, bytes)
        } finally {
            // Runs even when responseCode throws, so the connection is always released.
            c.disconnect()
        }
    }

    /**
     * The body stays as raw bytes so JPEG stills survive intact; text decodes UTF-8 again on each
     * access.
     */
    private class Resp(val code: Int, val bytes: ByteArray) {
        val text: String get() = String(bytes, Charsets.UTF_8)
    }

    /**
     * URL-encodes each pair and joins them with "&", skipping null values entirely: ("a" to "x y",
     * "b" to null) gives "a=x+y".
     */
    private fun form(vararg kv: Pair<String, String?>): String =
        kv.mapNotNull { (k, v) ->
            v?.let { "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(it, "UTF-8")}" }
        }.joinToString("&")

    /** Save the Device Access project the user entered. Another project or
     *  client forgets the sign-in too. */
    fun setup(ctx: Context, body: String): Report {
        // The body is JSON from the app. A parse failure returns before anything is saved.
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return fail("Send the project's details.")
        val project = o.optString("projectId").trim()
        val client = o.optString("clientId").trim()
        // A blank secret or subscription becomes null, which the edit below treats as "not given".
        val secret = o.optString("clientSecret").trim().ifEmpty { null }
        val subscription = o.optString("subscription").trim().ifEmpty { null }
        // All checks run before any write, so a rejected setup leaves the saved values untouched.
        if (!PROJECT.matches(project))
            return fail("That isn't a Device Access project ID (Device Access Console → your project).")
        if (!CLIENT.matches(client))
            return fail("That isn't an OAuth client ID (it ends in .apps.googleusercontent.com).")
        if (subscription != null && !SUBSCRIPTION.matches(subscription))
            return fail("The subscription looks like projects/<cloud project>/subscriptions/<name>.")
        val old = prefs(ctx)
        // On the first setup the stored values are null, so changed is true.
        val changed = old.getString("project", null) != project ||
            old.getString("client", null) != client
        old.edit().apply {
            if (changed) {
                // Tokens and the cached list belong to the old project or client, so they are
                // dropped and the user must sign in again.
                remove("access"); remove("refresh"); remove("expires")
                remove("devices")
            }
            putString("project", project)
            putString("client", client)
            // An omitted secret keeps the saved one for the same project and client, but is
            // cleared when either changes.
            if (secret != null) putString("secret", secret) else if (changed) remove("secret")
            // An omitted subscription always clears it. pull() then returns -1 and the watch loop
            // polls once a minute.
            if (subscription != null) putString("subscription", subscription)
            else remove("subscription")
            // Clearing the remembered events problem lets eventsFailed() notify again for a new
            // subscription.
            remove("eventsError")
        }.apply()
        // Restarts the watch only while still linked; start() does nothing if a worker is alive.
        if (!changed && linked(ctx)) start(ctx)
        return Report(
            if (!changed && linked(ctx)) "Saved." else "Saved. Now sign in with Google.",
            JSONObject().put("ok", true).put("state", if (linked(ctx)) "linked" else "setup"),
        )
    }

    // ---- OAuth -------------------------------------------------------------

    /**
     * Starts the Google sign-in: mints a random state, remembers it with its time,
     * and returns the sign-in URL and the scheme the callback comes back on.
     */
    fun authStart(ctx: Context): Report {
        if (!configured(ctx)) return fail("Enter your Device Access project first.")
        // 16 random bytes become 32 lowercase hex characters. authFinish() accepts the callback
        // only if it carries this exact value within 15 minutes.
        val state = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        prefs(ctx).edit()
            .putString("state", state)
            .putLong("stateAt", System.currentTimeMillis())
            .apply()
        // A saved secret selects the web redirect and scheme. authFinish() derives the same flag,
        // so the redirect_uri sent with the code matches the one used here.
        val web = secret(ctx) != null
        val url = NestParse.authUrl(
            project(ctx), client(ctx),
            NestParse.redirect(client(ctx), web), state,
        )
        return Report(
            "Sign in with Google.",
            JSONObject()
                .put("ok", true)
                .put("url", url)
                .put("scheme", NestParse.callbackScheme(client(ctx), web)),
        )
    }

    /**
     * The phone came back with the callback URL. Verify the state it carries,
     * trade the code for tokens, and save them.
     */
    fun authFinish(ctx: Context, body: String): Report {
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return fail("Sign in again.")
        // NestParse.callback yields the callback's parameters, read here as error, code and state.
        val parsed = NestParse.callback(o.optString("url"))
        parsed["error"]?.let {
            // access_denied is the user cancelling; any other error text is passed through as
            // Google gave it.
            return fail(if (it == "access_denied") "Google sign-in was cancelled." else "Google said: $it")
        }
        val code = parsed["code"] ?: return fail("Google didn't hand over a code. Sign in again.")
        val stored = prefs(ctx)
        val expected = stored.getString("state", null)
        // With no stateAt saved the default 0 makes the age huge, so the callback is never fresh.
        val fresh = System.currentTimeMillis() - stored.getLong("stateAt", 0) <= 15 * 60_000
        // The state must equal the saved one and be at most 15 minutes old; 16 minutes after
        // authStart the callback is refused.
        if (expected == null || parsed["state"] != expected || !fresh)
            return fail("That sign-in expired or isn't Defender's. Start again.")
        // The saved state is removed once checked, before the exchange, whatever the exchange's
        // outcome.
        stored.edit().remove("state").apply()
        return runCatching {
            // Trades the one-time code for tokens; client_secret is sent only when one is saved,
            // because form() drops nulls.
            val resp = http(
                "POST", "https://oauth2.googleapis.com/token",
                mapOf("Content-Type" to "application/x-www-form-urlencoded"),
                form(
                    "code" to code,
                    "client_id" to client(ctx),
                    "client_secret" to secret(ctx),
                    "redirect_uri" to NestParse.redirect(client(ctx), secret(ctx) != null),
                    "grant_type" to "authorization_code",
                ),
                timeoutMs = 30_000,
            )
            if (resp.code != 200)
                // Shows Google's error text when NestParse.error finds one, else the bare status
                // code.
                return fail("Google refused the sign-in (${NestParse.error(resp.text) ?: resp.code}).")
            // saveTokens() refuses a reply without an access token, or without any refresh token
            // when none is saved, so a first link needs offline access.
            if (!saveTokens(ctx, JSONObject(resp.text)))
                return fail("Google didn't give lasting access. Sign in again (and allow every permission asked).")
            // Clearing lost resets needsSignIn in json() and lets lost() notify again later.
            stored.edit().remove("lost").apply()
            Journal.add(ctx, "network", "Nest account linked", null)
            // The refresh runs before the reply so the camera count is current. If it fails, the
            // count comes from the previous list.
            refreshDevices(ctx)
            start(ctx)
            Report("Nest linked: ${devices.size} camera${if (devices.size == 1) "" else "s"}.", JSONObject().put("ok", true).put("state", "linked"))
        }.getOrElse {
            Log.w(TAG, "nest: sign-in failed (${it.javaClass.simpleName})")
            fail("Couldn't reach Google. Check Defender's internet.")
        }
    }

    /**
     * Writes nothing and returns false unless an access token and some refresh token are both
     * available.
     */
    private fun saveTokens(ctx: Context, t: JSONObject): Boolean {
        val access = t.optString("access_token").ifBlank { null } ?: return false
        // Without a new refresh token the saved one is kept.
        val refresh = t.optString("refresh_token").ifBlank { null }
            ?: prefs(ctx).getString("refresh", null) ?: return false
        // Expiry is now plus expires_in seconds; expires_in 3599 gives 3,599,000 ms, and a missing
        // value counts as 3600.
        prefs(ctx).edit()
            .putString("access", access)
            .putString("refresh", refresh)
            .putLong("expires", System.currentTimeMillis() + t.optLong("expires_in", 3600) * 1000)
            .apply()
        return true
    }

    /** Unlink surrenders Defender's grant at Google and forgets it locally. */
    fun unlink(ctx: Context): Report {
        // Read before the local wipe below, so the revoke still has the token.
        val refresh = prefs(ctx).getString("refresh", null)
        if (refresh != null) {
            // The revoke runs on its own thread and its result is ignored; the local sign-in is
            // forgotten whether or not it succeeds.
            Thread({
                runCatching {
                    http(
                        "POST", "https://oauth2.googleapis.com/revoke",
                        mapOf("Content-Type" to "application/x-www-form-urlencoded"),
                        form("token" to refresh),
                        timeoutMs = 30_000,
                    )
                }
            }, "bridavex-nest-revoke").start()
        }
        // Removing the refresh token makes linked() false, so the watch loop exits at its next
        // check.
        prefs(ctx).edit()
            .remove("access").remove("refresh").remove("expires")
            .remove("devices").remove("lost").remove("eventsError")
            .apply()
        devices = emptyList()
        // recent is guarded by its own monitor here as everywhere else.
        visits.clear(); synchronized(recent) { recent.clear() }
        Journal.add(ctx, "network", "Nest account unlinked", null)
        // Runs on a separate thread with failures swallowed, so unlinking never waits on it.
        Thread({ runCatching { HomeBridge.blinkCamerasChanged(ctx) } }, "bridavex-nest-home").start()
        return Report("Nest unlinked. Defender forgot its access.", JSONObject().put("ok", true))
    }

    /** A valid access token, refreshing it when it's about to expire. A refused
     *  refresh means the grant is gone: Google ends it on its own after 7 days
     *  while the Cloud project is still in "Testing", or when access is removed. */
    @Synchronized
    private fun token(ctx: Context): String? {
        // @Synchronized lets only one caller at a time refresh; a second caller then finds the new
        // token already saved.
        val p = prefs(ctx)
        // A one-minute margin: a token expiring at 10:00:00 is refreshed from 9:59:00 on.
        if (System.currentTimeMillis() < p.getLong("expires", 0) - 60_000)
            return p.getString("access", null)
        val refresh = p.getString("refresh", null) ?: return null
        // A network failure returns null without marking the grant lost, so an outage doesn't sign
        // the user out.
        val resp = runCatching {
            http(
                "POST", "https://oauth2.googleapis.com/token",
                mapOf("Content-Type" to "application/x-www-form-urlencoded"),
                form(
                    "client_id" to client(ctx),
                    "client_secret" to secret(ctx),
                    "refresh_token" to refresh,
                    "grant_type" to "refresh_token",
                ),
                timeoutMs = 30_000,
            )
        }.getOrNull() ?: return null
        // On success the refresh token is kept unless Google sent a new one, and the freshly saved
        // access token is returned.
        if (resp.code == 200 && saveTokens(ctx, JSONObject(resp.text)))
            return p.getString("access", null)
        // Only 400 and 401 mean the grant is gone; other statuses just yield null for this call.
        if (resp.code == 400 || resp.code == 401) lost(ctx, NestParse.error(resp.text))
        return null
    }

    /**
     * Marks the grant lost and notifies once; the lost flag stops repeats until authFinish()
     * clears it.
     */
    private fun lost(ctx: Context, why: String?) {
        val p = prefs(ctx)
        if (p.getBoolean("lost", false)) return
        // Dropping the refresh token makes linked() false, which stops polling and shows
        // needsSignIn in json().
        p.edit().putBoolean("lost", true).remove("access").remove("refresh").apply()
        Log.w(TAG, "nest: access refused (${why ?: "?"})")
        Ntfy.send(
            ctx, "Nest needs you to sign in again",
            "Defender lost access to your Nest cameras (signed out, or permission " +
                "removed; a Google Cloud project left in \"Testing\" also ends access " +
                "after 7 days). Open Tools → Nest on your iPhone.",
            priority = 3, tags = listOf("key"), event = "nest-auth",
        )
    }

    // ---- SDM ---------------------------------------------------------------

    @Volatile private var lastError: String? = null

    /**
     * Sends one authorized request under the project's enterprise path. It returns the parsed
     * JSON, an empty object for a 2xx body that isn't JSON, or null with lastError set to a
     * reason.
     */
    internal fun sdm(ctx: Context, method: String, path: String, body: JSONObject? = null): JSONObject? {
        // With no usable token nothing is sent.
        val t = token(ctx) ?: run { lastError = "Defender has no access to Nest."; return null }
        val resp = runCatching {
            http(
                method,
                "https://smartdevicemanagement.googleapis.com/v1/enterprises/${project(ctx)}$path",
                mapOf("Authorization" to "Bearer $t", "Content-Type" to "application/json"),
                body?.toString(), timeoutMs = 30_000,
            )
        }.getOrElse { lastError = "Couldn't reach Google."; return null }
        // A non-2xx reply stores Google's error text when NestParse.error finds one, else the
        // status code.
        if (resp.code !in 200..299) {
            lastError = NestParse.error(resp.text) ?: "Google answered ${resp.code}."
            Log.w(TAG, "nest: $path → ${resp.code} $lastError")
            return null
        }
        // A command that answers with an empty body still counts as success and yields an empty
        // object.
        return runCatching { JSONObject(resp.text) }.getOrNull() ?: JSONObject()
    }

    /**
     * The message left by the most recent failed sdm() call on any thread. Read it right after the
     * call that failed.
     */
    internal fun lastProblem(): String? = lastError

    /**
     * POSTs executeCommand with {"command": ..., "params": ...}; the result and failure rules are
     * sdm()'s.
     */
    internal fun command(
        ctx: Context,
        device: String,
        command: String,
        params: JSONObject = JSONObject(),
    ): JSONObject? = sdm(ctx, "POST", "/devices/$device:executeCommand",
        JSONObject().put("command", command).put("params", params))

    // ---- Devices ------------------------------------------------------------

    @Volatile private var devices: List<NestParse.Device> = emptyList()
    /**
     * Time of the last successful refresh. Zero forces the watch loop to refresh on its next pass.
     */
    @Volatile private var devicesAt = 0L

    fun getDevices(): List<NestParse.Device> = devices

    /**
     * Serves the in-memory list, or reloads the persisted copy after a restart. Persisted entries
     * lack the last two fields, so they get emptyList() and 0.
     */
    fun cameras(ctx: Context): List<NestParse.Device> {
        if (!linked(ctx)) return emptyList()
        if (devices.isEmpty()) {
            runCatching {
                // A corrupt saved list is swallowed by runCatching and leaves the list empty.
                val raw = JSONArray(prefs(ctx).getString("devices", "[]"))
                devices = (0 until raw.length()).map { raw.getJSONObject(it) }.map {
                    NestParse.Device(
                        it.optString("id"), it.optString("name"), it.optString("room"),
                        it.optString("kind"), it.optString("live"),
                        it.optBoolean("eventImage"), it.optBoolean("clipPreview"),
                        emptyList(), 0,
                    )
                }
            }
        }
        return devices
    }

    /**
     * Loads the cached list if needed; null when no camera has this id.
     */
    fun device(ctx: Context, id: String): NestParse.Device? = cameras(ctx).firstOrNull { it.id == id }

    /**
     * On sdm() failure the list and devicesAt stay unchanged. The watch loop keeps seeing them as
     * stale and retries on every pass.
     */
    internal fun refreshDevices(ctx: Context) {
        val json = sdm(ctx, "GET", "/devices") ?: return
        val parsed = NestParse.devices(json)
        // Compares ordered (id, name) pairs, so a rename, an addition or a reordering all trigger
        // the change signal.
        val old = devices.map { it.id to it.name }
        devices = parsed
        devicesAt = System.currentTimeMillis()
        val arr = JSONArray()
        for (d in parsed) arr.put(
            JSONObject()
                .put("id", d.id).put("name", d.name).put("room", d.room).put("kind", d.kind)
                .put("live", d.live)
                .put("eventImage", d.eventImage).put("clipPreview", d.clipPreview),
        )
        // Saved without the last two fields, which cameras() fills with defaults when it reloads.
        prefs(ctx).edit().putString("devices", arr.toString()).apply()
        if (old != parsed.map { it.id to it.name }) HomeBridge.blinkCamerasChanged(ctx)
    }

    // ---- The wire ------------------------------------------------------------

    private val visits = ConcurrentHashMap<String, Visit>()
    /**
     * Finished visits, newest first and capped at 30; every access is synchronized on the deque.
     */
    private val recent = ArrayDeque<Seen>()
    /**
     * The single watch thread; start() replaces it only after it has died.
     */
    @Volatile private var worker: Thread? = null

    fun start(ctx: Context) {
        // The application context lets the long-lived thread outlive whichever component called
        // start().
        val app = ctx.applicationContext
        if (!linked(app) || worker?.isAlive == true) return
        worker = Thread({ watch(app) }, "bridavex-nest").also { it.start() }
    }

    /**
     * Pull events until the account is unlinked: every second right after
     * activity, every 4 s when quiet, every minute without a working
     * subscription, and 30 s after a failure.
     */
    private fun watch(app: Context) {
        // Counts consecutive passes without messages; any delivered message resets it.
        var quick = 0
        while (linked(app)) {
            try {
                // Every 30 minutes, or at once after devicesAt is zeroed, the device list is
                // refreshed and old evidence purged.
                if (System.currentTimeMillis() - devicesAt > 30 * 60_000) {
                    refreshDevices(app)
                    evidence.purge(app)
                }
                // -1 without a subscription, so only the one-minute wait applies.
                val pulled = if (subscription(app) != null) pull(app) else -1
                // Runs on every pass, even without a subscription, so visits still get finished.
                finishStale(app)
                // After a pass with messages quick is 0; the next empty passes make it 1 and 2
                // (still 1 s sleeps), and from 3 on the loop sleeps 4 s.
                quick = if (pulled > 0) 0 else quick + 1
                Thread.sleep(
                    when {
                        pulled < 0 -> 60_000L       // no subscription, or the pull refused
                        quick < 3 -> 1_000L         // stay close right after activity
                        else -> 4_000L
                    },
                )
            } catch (e: InterruptedException) {
                // Interruption is the only way out besides unlinking.
                return
            } catch (e: Exception) {
                Log.w(TAG, "nest: watch failed (${e.javaClass.simpleName})")
                try {
                    Thread.sleep(30_000)
                } catch (e2: InterruptedException) {
                    return
                }
            }
        }
    }

    // Tells the user once per distinct problem that Pub/Sub events stopped
    // coming; a successful pull clears the remembered problem.
    private fun eventsFailed(ctx: Context, code: Int, why: String?) {
        // 403 and 404 get specific advice; any other status shows Google's error text, or the
        // status code when there is none.
        val msg = when (code) {
            403 -> "Defender can't read the Pub/Sub subscription: give your " +
                "Google account the Pub/Sub Subscriber role on it."
            404 -> "The Pub/Sub subscription wasn't found: check its name."
            else -> "Google's events didn't come (${why ?: code})."
        }
        val p = prefs(ctx)
        // The same problem is told once. A different status, or the same one after a successful
        // pull, notifies again.
        if (p.getString("eventsError", null) == msg) return
        p.edit().putString("eventsError", msg).apply()
        Log.w(TAG, "nest: events: $msg")
        Ntfy.send(
            ctx, "Nest alerts stopped",
            "$msg Until then Defender can show your Nest cameras live but can't " +
                "tell you what they see.",
            priority = 3, tags = listOf("movie_camera"), event = "nest-events",
        )
    }

    // Pulls and acknowledges up to 20 messages. Returns how many came, 0 when the
    // request failed or brought nothing, -1 when there is no subscription, no
    // token, or Google refused the pull.
    private fun pull(ctx: Context): Int {
        // -1 here and on a refused pull makes the loop wait a minute.
        val subscription = subscription(ctx) ?: return -1
        val t = token(ctx) ?: return -1
        val resp = runCatching {
            http(
                "POST", "https://pubsub.googleapis.com/v1/$subscription:pull",
                mapOf("Authorization" to "Bearer $t", "Content-Type" to "application/json"),
                """{"maxMessages":20}""", timeoutMs = 100_000,
            )
        }.getOrElse { return 0 }
        if (resp.code !in 200..299) {
            eventsFailed(ctx, resp.code, NestParse.error(resp.text))
            return -1
        }
        // A successful pull clears the remembered problem so a later failure is reported again.
        if (prefs(ctx).contains("eventsError")) prefs(ctx).edit().remove("eventsError").apply()
        // A blank body is treated as an empty object, and so as no messages.
        val messages = NestParse.pulled(JSONObject(resp.text.ifBlank { "{}" }))
        if (messages.isEmpty()) return 0
        // The batch is acknowledged before processing, so a failing event isn't delivered again. A
        // failed acknowledge is ignored, leaving Pub/Sub free to redeliver.
        runCatching {
            http(
                "POST", "https://pubsub.googleapis.com/v1/$subscription:acknowledge",
                mapOf("Authorization" to "Bearer $t", "Content-Type" to "application/json"),
                JSONObject().put("ackIds", JSONArray(messages.map { it.ackId })).toString(),
            )
        }
        for (m in messages) {
            val body = m.body ?: continue
            // A message that changes the device set zeroes devicesAt, so the loop refreshes the
            // list on its next pass.
            if (NestParse.changesDevices(body)) devicesAt = 0
            val event = NestParse.event(body) ?: continue
            // Events more than 10 minutes old, for example a redelivered backlog, are skipped.
            if (System.currentTimeMillis() - event.at > 10 * 60_000) continue  // older than 10 minutes
            lastEventAt = maxOf(lastEventAt, event.at)
            // Each event is isolated, so one failure doesn't stop the rest of the batch.
            runCatching { onEvent(ctx, event) }
                .onFailure { Log.w(TAG, "nest: event failed (${it.javaClass.simpleName})") }
        }
        return messages.size
    }

    /**
     * Newest processed event time, reported in json().
     */
    @Volatile private var lastEventAt = 0L

    /** Events for one visit arrive as a short burst; a visit is announced ONCE. */
    private class Visit(val device: String, val session: String, val at: Long) {
        /**
         * The union of the event kinds across the whole burst.
         */
        val kinds = HashSet<String>()
        /**
         * Set before the fetch, so a failed still or clip is never retried for this visit.
         */
        var imageTried = false
        var clipTried = false
        /**
         * The chime alert goes out at once and only once per visit.
         */
        var chimeTold = false
        /**
         * Set once, under the visit's monitor in finish(); later events for the visit are ignored.
         */
        var done = false
        /**
         * Last event time; finishStale() finishes a visit 90 s after it and forgets it 30 minutes
         * after it.
         */
        var touched = System.currentTimeMillis()
        var image: ByteArray? = null
        var imageKind: String? = null
        var clip: File? = null          // deleted when the visit is finished
        var clipKind: String? = null
        /**
         * A frame from the clip, preferred over Google's still when finishing.
         */
        var clipStill: ByteArray? = null
        /**
         * Set by an ENDED state or an event with no state; cameras with clip previews finish on
         * it.
         */
        var ended = false
    }

    /**
     * A finished visit as json() lists it; kind is null when nothing was recognised.
     */
    private class Seen(val camera: String, val at: Long, val kind: String?, val device: String)

    private fun onEvent(ctx: Context, e: NestParse.Event) {
        /**
         * An unknown device forces one refresh and lookup; an event whose device still isn't found
         * is dropped.
         */
        val dev = device(ctx, e.device) ?: run {
            devicesAt = 0
            refreshDevices(ctx)
            device(ctx, e.device) ?: return
        }
        /**
         * Events without a session share a key only when device and time match, e.g. "cam1.5000".
         */
        val key = e.session.ifEmpty { "${e.device}.${e.at}" }
        val visit = visits.getOrPut(key) { Visit(e.device, e.session, e.at) }
        if (visit.done) return
        visit.kinds += e.kinds
        visit.touched = System.currentTimeMillis()
        /**
         * A null state counts as the end, so single-event visits can finish right away.
         */
        if (e.state == "ENDED" || e.state == null) visit.ended = true
        Log.i(TAG, "nest: ${dev.name}: ${e.kinds.joinToString()}${if (e.preview != null) " + clip" else ""}${e.state?.let { " ($it)" } ?: ""}")

        // Google's still for the event, tried once per visit.
        if (!visit.imageTried && e.eventId != null && dev.eventImage) {
            visit.imageTried = true
            fetchImage(ctx, e.device, e.eventId)?.let {
                visit.image = it
                // imageKind holds whatever CameraLook.image reports for the still.
                visit.imageKind = CameraLook.image(ctx, it)
            }
        }
        // The clip, when the event carries a preview link.
        if (!visit.clipTried && e.preview != null) {
            visit.clipTried = true
            // Downloads and examines the clip on the watch thread, so pulling waits until it is
            // done.
            fetchClip(ctx, visit, e.preview)
        }
        /**
         * The doorbell alert is sent now, with the kind from the clip or still only if one is
         * already known.
         */
        if (e.kinds.contains("chime") && !visit.chimeTold) {
            visit.chimeTold = true
            val alert = CameraAlert.doorbell(
                "Nest", "nest", dev.name,
                (visit.clipKind ?: visit.imageKind),
                hhmm.format(Date(visit.at)),
            )
            Ntfy.send(ctx, alert.title, alert.text, alert.priority, listOf(alert.tag),
                "bridavex://nest", event = alert.event)
        }
        // Cameras with clip previews wait for the clip or the event's end.
        if (!dev.clipPreview || visit.clipTried || visit.ended) finish(ctx, visit)
    }

    /**
     * A new formatter on every access, so threads never share one.
     */
    private val hhmm: SimpleDateFormat get() = SimpleDateFormat("HH:mm", Locale.getDefault())

    /** Visits quiet for 90 s are finished; finished ones are forgotten after
     *  30 minutes. */
    private fun finishStale(ctx: Context) {
        val now = System.currentTimeMillis()
        // The filter makes a list first, so finish() isn't called while iterating the live map.
        for (v in visits.values.filter { !it.done && now - it.touched > 90_000 }) finish(ctx, v)
        // Until a finished visit is removed, later events for the same key are dropped by
        // onEvent().
        visits.entries.removeIf { it.value.done && now - it.value.touched > 30 * 60_000 }
    }

    private fun finish(ctx: Context, visit: Visit) {
        // The check and the set happen under one lock, so only the first caller finishes the
        // visit.
        synchronized(visit) { if (visit.done) return; visit.done = true }
        val dev = device(ctx, visit.device)
        val camera = dev?.name ?: "Nest camera"
        // Motion events naming a person win outright. Otherwise the first match in the fixed order
        // is taken: clipKind "vehicle" and imageKind "animal" give "vehicle", and no analysis
        // gives null.
        val result = listOfNotNull(visit.clipKind, visit.imageKind).let { shots ->
            when {
                "person" in visit.kinds -> "person"
                else -> listOf("person", "vehicle", "animal", "nothing").firstOrNull { it in shots }
            }
        }
        // The frame from the clip beats Google's still; the chosen one becomes the camera's saved
        // preview.
        val still = visit.clipStill ?: visit.image
        still?.let { saveStill(ctx, visit.device, it, visit.at) }
        synchronized(recent) {
            // Newest first; adding a 31st entry drops the oldest.
            recent.addFirst(Seen(camera, visit.at, result, visit.device))
            while (recent.size > 30) recent.removeLast()
        }
        // A doorbell visit was already announced: only a person seen there is
        // told again; a visit of nothing but the chime never is.
        val reported = visit.kinds == setOf("chime") || (visit.chimeTold && result != "person")
        try {
            var keptAs: String? = null
            if (result == "person") {
                // Each call is wrapped so a failure doesn't skip the evidence step.
                runCatching { HomeCameras.person(ctx, "nest", visit.device) }
                runCatching {
                    Deter.person(ctx, camera, still?.let {
                        BitmapFactory.decodeByteArray(it, 0, it.size)
                    })
                }
                visit.clip?.let { HelpWatch.checkClip(ctx, it, camera) }
                // Kept as evidence: the clip when there is one, else the still.
                uniqueId(ctx, visit.at).let { id ->
                    val had = visit.clip != null
                    // When keep() succeeds the clip belongs to the evidence store, so it is unset
                    // here and the finally block doesn't delete it.
                    if (evidence.keep(ctx, id, camera, visit.at, visit.clip, null, still)) {
                        keptAs = if (had) "clip" else "picture"
                        visit.clip = null
                    }
                }
            }
            // Returning still runs the finally block, which deletes any clip that wasn't kept.
            if (reported) return
            val tags = setOfNotNull(result)
            // One visit at a time, with the keep period and what was kept passed along for the
            // alert text.
            val alert = CameraAlert.compose("Nest", "nest", camera, tags, 1,
                hhmm.format(Date(visit.at)), keepDays(ctx), keptAs)
            Cameras.tell(ctx, "nest", camera, setOfNotNull(result), alert, "bridavex://nest")
        } finally {
            visit.clip?.delete()
            visit.clip = null
        }
    }

    /**
     * Starts at the visit time and steps past existing files: with 5000.json present, 5000 becomes
     * 5001.
     */
    private fun uniqueId(ctx: Context, at: Long): Long {
        var id = at
        while (File(evidence.dir(ctx), "$id.json").exists()) id++
        return id
    }

    // ---- Images & clips -------------------------------------------------------

    /** Google's JPEG still for an event, or null. */
    private fun fetchImage(ctx: Context, device: String, eventId: String): ByteArray? {
        // GenerateImage yields, through NestParse.image, a URL and the token that must accompany
        // it.
        val url = command(
            ctx, device, "sdm.devices.commands.CameraEventImage.GenerateImage",
            JSONObject().put("eventId", eventId),
        )?.let { NestParse.image(it) } ?: return null
        // The image URL takes its token as a Basic header.
        val sep = if ('?' in url.first) "&" else "?"
        val resp = runCatching {
            http(
                "GET", "${url.first}${sep}width=960",
                mapOf("Authorization" to "Basic ${url.second}"),
                timeoutMs = 20_000,
            )
        }.getOrNull() ?: return null
        // Accepted only as a 200 reply longer than 4 bytes whose first byte is 0xFF, as a JPEG's
        // is.
        return resp.bytes.takeIf { resp.code == 200 && it.size > 4 && it[0] == 0xFF.toByte() }
    }

    /** Downloads the event clip and looks at it. */
    private fun fetchClip(ctx: Context, visit: Visit, url: String) {
        // No token means no download; the visit then finishes from the still alone.
        val t = token(ctx) ?: return
        // Named by visit time in the cache directory; finish() or the code below deletes it unless
        // evidence keeps it.
        val file = File(ctx.cacheDir, "nest-${visit.at}.mp4")
        val ok = runCatching {
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.setRequestProperty("Authorization", "Bearer $t")
                c.connectTimeout = 15_000
                c.readTimeout = 60_000
                // A non-200 reply returns false before any file is written.
                if (c.responseCode != 200) return@runCatching false
                c.inputStream.use { i -> FileOutputStream(file).use { o -> i.copyTo(o) } }
            } finally {
                c.disconnect()
            }
            true
        }.getOrDefault(false)
        // Any failure deletes whatever was partly written.
        if (!ok) { file.delete(); return }
        // A clip CameraLook.clip can't read is deleted and leaves the visit's kind unset.
        val look = CameraLook.clip(ctx, file) ?: run { file.delete(); return }
        visit.clipKind = look.kind
        // The frame is stored as JPEG bytes and the bitmap recycled at once.
        look.still?.let { visit.clipStill = CameraLook.jpeg(it); it.recycle() }
        // Only a clip with a person is kept; the rest is deleted now.
        if (look.kind == "person") visit.clip = file else file.delete()
        Log.i(TAG, "nest: clip → ${look.kind}")
    }

    // ---- Serve ----------------------------------------------------------------

    private val evidence = CameraEvidence("nest-evidence", "Nest") { keepDays(it) }

    /**
     * One preview per device, named by its hash as unsigned: a hash of -1 gives 4294967295.jpg.
     */
    private fun stillFile(ctx: Context, device: String): File {
        val dir = File(ctx.filesDir, "nest-stills").apply { mkdirs() }
        return File(dir, "${device.hashCode().toUInt()}.jpg")
    }

    /**
     * Failures are ignored. The modified time is set to the event time, which still() compares
     * against evidence.
     */
    private fun saveStill(ctx: Context, device: String, jpeg: ByteArray, at: Long) {
        runCatching {
            val f = stillFile(ctx, device)
            f.writeBytes(jpeg)
            f.setLastModified(at)
        }
    }

    /** A camera's freshest picture: the kept evidence still wins unless the
     *  saved preview is more than two minutes newer. */
    fun still(ctx: Context, device: String): Pair<ByteArray, Long>? {
        // Evidence is looked up by camera name, the preview by device id.
        val fromEvidence = device(ctx, device)?.let { evidence.latestStill(ctx, it.name) }
        val preview = stillFile(ctx, device).takeIf { it.isFile }
        // Evidence at 100,000 ms beats a preview modified at 200,000 (within 120 s) but loses to
        // one modified at 250,000.
        val pick = when {
            fromEvidence != null &&
                (preview == null || fromEvidence.second >= preview.lastModified() - 120_000) ->
                fromEvidence
            // The preview wins, or it is the only picture.
            preview != null -> return runCatching { preview.readBytes() to preview.lastModified() }.getOrNull()
            else -> fromEvidence
        }
        // When neither picture exists, the !! throws inside runCatching and null is returned.
        return runCatching { pick!!.first.readBytes() to pick.second }.getOrNull()
    }

    /**
     * These three pass straight through to the evidence store for this camera family.
     */
    fun evidence(ctx: Context) = evidence.list(ctx)
    fun evidenceFile(ctx: Context, id: String, still: Boolean) = evidence.file(ctx, id, still)
    fun deleteEvidence(ctx: Context, id: String) = evidence.delete(ctx, id)

    /**
     * Null or anything outside 8 to 300 letters, digits, underscores or hyphens is invalid.
     */
    fun validId(id: String?) = id != null && DEVICE.matches(id)

    private val DEVICE = Regex("""^[A-Za-z0-9_-]{8,300}$""")

    fun webRtcOffer(ctx: Context, device: String, body: String): Report {
        // The offer must be SDP, which begins with its version line "v=0".
        val offer = runCatching { JSONObject(body).optString("offer") }.getOrNull()
            ?.takeIf { it.startsWith("v=0") } ?: return fail("No offer.")
        val params = JSONObject().put("offerSdp", NestParse.offer(offer))
        val r = command(ctx, device, "sdm.devices.commands.CameraLiveStream.GenerateWebRtcStream", params)
        // Success returns the answer SDP, the media session and its expiry for later extend and
        // stop calls.
        r?.let { NestParse.webRtc(it) }?.let {
            return Report("Live.", JSONObject().put("ok", true).put("answer", it.answer).put("session", it.session).put("expires", it.expires))
        }
        // Includes sdm()'s last reason, or "no answer" when there is none.
        return fail("Google didn't start the live view (${lastProblem() ?: "no answer"}).")
    }

    fun webRtcExtend(ctx: Context, device: String, session: String): Report {
        val r = command(ctx, device, "sdm.devices.commands.CameraLiveStream.ExtendWebRtcStream",
            JSONObject().put("mediaSessionId", session))
        // NestParse.webRtc is given the existing session here.
        r?.let { NestParse.webRtc(it, session) }?.let {
            return Report("Extended.", JSONObject().put("ok", true).put("session", it.session).put("expires", it.expires))
        }
        return fail("Google didn't extend the live view.")
    }

    fun webRtcStop(ctx: Context, device: String, session: String): Report {
        // The result is ignored; the app always hears the view stopped.
        command(ctx, device, "sdm.devices.commands.CameraLiveStream.StopWebRtcStream",
            JSONObject().put("mediaSessionId", session))
        return Report("Stopped.", JSONObject().put("ok", true))
    }

    /**
     * Null when the command fails or NestParse.rtsp can't read the reply.
     */
    internal fun rtspStart(ctx: Context, device: String): NestParse.Rtsp? =
        command(ctx, device, "sdm.devices.commands.CameraLiveStream.GenerateRtspStream")
            ?.let { NestParse.rtsp(it) }

    /**
     * Extends using the extension token and keeps the stream's existing URL.
     */
    internal fun rtspExtend(ctx: Context, device: String, s: NestParse.Rtsp): NestParse.Rtsp? =
        command(ctx, device, "sdm.devices.commands.CameraLiveStream.ExtendRtspStream",
            JSONObject().put("streamExtensionToken", s.extension))
            ?.let { NestParse.rtsp(it, s.url) }

    internal fun rtspStop(ctx: Context, device: String, s: NestParse.Rtsp) {
        command(ctx, device, "sdm.devices.commands.CameraLiveStream.StopRtspStream",
            JSONObject().put("streamExtensionToken", s.extension))
    }

    /**
     * Runs one live session over RTSP or WebRTC, whichever the camera offers,
     * feeding [sink]. Returns what the session runner returns (null once it
     * played), or why there is no live view.
     */
    fun live(
        ctx: Context, device: String, tick: () -> Unit, cancelled: () -> Boolean,
        sink: LiveSink,
    ): String? {
        val dev = device(ctx, device) ?: return "No such camera."
        // The live kind saved per device picks the runner; any other value means no live view.
        return when (dev.live) {
            "WEB_RTC" -> NestWebRtc.run(ctx, device, tick, cancelled, sink)
            "RTSP" -> NestRtsp.run(ctx, device, tick, cancelled, sink)
            else -> "This Nest device has no live view."
        }
    }

    /**
     * The Nest state for the app: setup, cameras with their last event, and the
     * recent events. The device list is refreshed when older than five minutes.
     */
    fun json(ctx: Context): Report {
        val linked = linked(ctx)
        // The list is refreshed when older than five minutes, and a failure just leaves the cached
        // one.
        if (linked && System.currentTimeMillis() - devicesAt > 5 * 60_000)
            runCatching { refreshDevices(ctx) }
        val p = prefs(ctx)
        val out = JSONObject()
            .put("linked", linked)
            .put("configured", configured(ctx))
            .put("needsSignIn", p.getBoolean("lost", false))
            .put("projectId", p.getString("project", ""))
            .put("clientId", p.getString("client", ""))
            .put("hasSecret", secret(ctx) != null)
            .put("subscription", subscription(ctx) ?: "")
            .put("redirect", NestParse.WEB_REDIRECT)
            .put("eventsError", p.getString("eventsError", null) ?: JSONObject.NULL)
            .put("lastEventAt", lastEventAt)
            .put("keepDays", keepDays(ctx))
        val cams = JSONArray()
        // lastEvent is the newest finished visit for the camera, or JSON null when none is in
        // recent.
        for (d in cameras(ctx)) cams.put(
            JSONObject().put("id", d.id).put("name", d.name).put("room", d.room)
                .put("kind", d.kind).put("live", d.live)
                .put("lastEvent", synchronized(recent) { recent.firstOrNull { it.device == d.id }?.at }
                    ?: JSONObject.NULL),
        )
        out.put("cameras", cams)
        val events = JSONArray()
        synchronized(recent) {
            // Only the 15 newest of the up to 30 kept visits are sent.
            for (r in recent.take(15)) events.put(
                JSONObject().put("camera", r.camera).put("at", r.at)
                    .put("kind", r.kind ?: JSONObject.NULL),
            )
        }
        out.put("events", events)
        return Report(
            if (linked) "Nest: ${devices.size} cameras." else "Nest isn't linked.", out,
        )
    }

    fun settings(ctx: Context, keepDays: Int?): Report {
        // Out-of-range or missing values such as 0 or 45 are ignored silently; the full state is
        // returned either way.
        if (keepDays != null && keepDays in 1..30)
            prefs(ctx).edit().putInt("keepDays", keepDays).apply()
        return json(ctx)
    }
}
