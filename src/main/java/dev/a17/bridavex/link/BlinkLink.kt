/*
 * Signs a Blink account in through its OAuth web flow with PKCE, then polls the account's home
 * screen and clip list on a background thread. login runs the authorize, sign-in page and
 * form-post steps in one Http session, whose cookies carry the sign-in state. When a code is
 * required, that session, the CSRF token and the PKCE verifier wait in pending until code posts
 * the code. Both paths end in finish, which trades the authorization code for tokens kept in the
 * "blink" preferences. api and download add the bearer token, refresh it near expiry or after a
 * 401, and target the account's tier host. The watch thread fills home and the clips deque, raises
 * alerts and keeps person clips as evidence; arm, modesChanged and settings change state, and json
 * reports it.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Links a Blink account: signs in over Blink's own OAuth web flow (PKCE, CSRF pages, an
 * optional emailed or texted code), then watches the home screen and new clips.
 */
object BlinkLink {

    private const val TAG = "BridavexLink"
    /**
     * Every sign-in and token URL is built on this host, and formPost's Origin and Referer point
     * back at its sign-in page.
     */
    private const val OAUTH = "https://api.oauth.blink.com"
    private const val CLIENT_ID = "ios"
    /**
     * The same value goes in the authorize query and the token exchange. Http stops following
     * redirects at this scheme, so finish can read the code from that Location.
     */
    private const val REDIRECT = "immedia-blink://applinks.blink.com/signin/callback"

    /**
     * Sent on the page loads and form posts of the sign-in; the token calls and REST calls send
     * their own User-Agent values instead.
     */
    private const val BROWSER_UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 18_7 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/26.1 Mobile/15E148 Safari/604.1"
    /**
     * Used for the authorize and sign-in page GETs, which answer with HTML.
     */
    private val browser = mapOf(                     // every GET that serves an HTML page
        "User-Agent" to BROWSER_UA,
        "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
        "Accept-Language" to "en-US,en;q=0.9",
    )
    /**
     * The Content-Type matches what form builds, and Origin and Referer name the sign-in page the
     * form came from.
     */
    private val formPost = mapOf(                    // signin and 2fa form posts
        "User-Agent" to BROWSER_UA,
        "Accept" to "*/*",
        "Content-Type" to "application/x-www-form-urlencoded",
        "Origin" to OAUTH,
        "Referer" to "$OAUTH/oauth/v2/signin",
    )

    /** A login in flight, held only between the step that asks for a code and the one that
     *  uses it. */
    private class Flow(val http: Http, val csrf: String,
                       val verifier: String, val at: Long = System.currentTimeMillis())
    /**
     * Volatile so that code, called on another thread, sees the Flow that startLogin set. Only one
     * login can wait at a time: a later login that needs a code replaces it. A correct code and
     * unlink clear it.
     */
    @Volatile private var pending: Flow? = null

    /**
     * All state lives in this one file: tokens, tier, account, hardware id, clip marks, sync and
     * battery alert marks, armedByUs, the lost flag and the settings. unlink clears all of it.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("blink", Context.MODE_PRIVATE)
    /**
     * Linked means a refresh token is stored; an access token alone doesn't count. The watch loop
     * runs only while this holds.
     */
    fun linked(ctx: Context) = prefs(ctx).getString("refresh", null) != null
    /** Whether the empty and sentry modes arm and disarm Blink too (default on). */
    fun armWithModes(ctx: Context) = prefs(ctx).getBoolean("armWithModes", true)

    /** How long Blink clips are kept, in days (default a week). */
    fun keepDays(ctx: Context) = prefs(ctx).getInt("keepDays", 7)

    /**
     * Each key and value is URL-encoded as UTF-8 and the pairs are joined with "&", so "a" to "x
     * y" becomes "a=x+y".
     */
    private fun form(vararg kv: Pair<String, String>): String =
        kv.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }

    /** A stable id for this device, made once. */
    private fun hardwareId(ctx: Context): String =
        prefs(ctx).getString("hardware", null)
            ?: UUID.randomUUID().toString().uppercase(Locale.ROOT).also {
                // The same id must reach authorize, the token exchange and every refresh. apply
                // writes it in the background, but the value is returned at once. unlink clears
                // it, so a later link makes a new one.
                prefs(ctx).edit().putString("hardware", it).apply()
            }

    // --- login ---------------------------------------------------------------

    /** POST body: the email and password, as JSON. */
    fun login(ctx: Context, body: String): Report {
        // A body that isn't JSON gets the same answer as missing fields.
        val m = runCatching { JSONObject(body) }.getOrNull() ?: return fail("Send email and password.")
        val email = m.optString("email").trim()
        val password = m.optString("password")
        // The email is trimmed but the password is used exactly as sent.
        if (email.isEmpty() || password.isEmpty()) return fail("Send email and password.")
        return try {
            // Any throwable, timeouts included, becomes one generic message. Only the exception's
            // class name is logged, never its message.
            startLogin(ctx, email, password)
        } catch (e: Throwable) {
            Log.w(TAG, "blink: login failed: ${e.javaClass.simpleName}")
            fail("Couldn't reach Blink. Check Defender's internet.")
        }
    }

    private fun startLogin(ctx: Context, email: String, password: String): Report {
        // A fresh session per attempt, so no cookies from an earlier sign-in are sent along.
        val http = Http()
        // The challenge goes out with S256 in the authorize query. The verifier stays on this side
        // until the token exchange proves it.
        val (verifier, challenge) = BlinkParse.pkce()

        val authorize = "$OAUTH/oauth/v2/authorize?" + form(
            "app_brand" to "blink", "app_version" to "50.1", "client_id" to CLIENT_ID,
            "code_challenge" to challenge, "code_challenge_method" to "S256",
            "device_brand" to "Apple", "device_model" to "iPhone16,1", "device_os_version" to "26.1",
            "hardware_id" to hardwareId(ctx), "redirect_uri" to REDIRECT,
            "response_type" to "code", "scope" to "client",
        )
        // This GET follows redirects by default and collects the session cookies on the way.
        // Anything but a final 200 ends the attempt.
        if (http.call("GET", authorize, browser).code != 200)
            return fail("Blink's sign-in didn't open. Try again in a minute.")

        // The sign-in page is loaded with the cookies from authorize, and its HTML carries the
        // CSRF token the form post needs.
        val signin = http.call("GET", "$OAUTH/oauth/v2/signin", browser)
        val csrf = BlinkParse.csrf(signin.body)
            ?: return fail("Blink's sign-in page changed; Defender can't sign in for now.")

        // follow = false keeps this post's own status visible: a 3xx here means the password was
        // accepted without a code.
        val r = http.call("POST", "$OAUTH/oauth/v2/signin", formPost,
            form("username" to email, "password" to password, "csrf-token" to csrf), follow = false)
        // A 202 that speaks of two-step verification also wants a code.
        val tsv = r.code == 202 && runCatching { JSONObject(r.body) }.getOrNull()?.let {
            it.has("tsv_state") || it.has("tsv_methods") || it.has("next_time_in_secs")
        } == true

        // The code-needed case is tested first, so a 202 about two-step verification never falls
        // through to the refusal branch. 400 and 401 mean bad credentials; anything else, such as
        // 500, is a refusal.
        return when {
            r.code == 412 || tsv -> {
                // The whole session is kept, not just its cookies' values, because the verify post
                // and the later authorize call must carry the same cookies.
                pending = Flow(http, csrf, verifier)
                Report("Blink sent you a code by email or text. Type it to finish.",
                    JSONObject().put("ok", true).put("state", "code"))
            }
            r.code in 300..399 -> finish(ctx, http, verifier)      // signed in without a code
            r.code == 401 || r.code == 400 -> fail("Blink didn't accept that email and password.")
            else -> fail("Blink refused the sign-in (${r.code}). Try again later.")
        }
    }

    fun code(ctx: Context, body: String): Report {
        // A Flow older than 15 minutes (900,000 ms) is ignored but not cleared. A code sent 16
        // minutes after the login gives 960,000 ms and fails.
        val flow = pending?.takeIf { System.currentTimeMillis() - it.at < 15 * 60_000 }
            ?: return fail("Start again: the sign-in expired.")
        // A body that isn't JSON, or has no code field, gives an empty string.
        val code = runCatching { JSONObject(body).optString("code").trim() }.getOrDefault("")
        if (code.isEmpty()) return fail("Type the code Blink sent you.")

        return try {
            val r = flow.http.call("POST", "$OAUTH/oauth/v2/2fa/verify", formPost,
                form("2fa_code" to code, "csrf-token" to flow.csrf, "remember_me" to "false"),
                follow = false)
            // Only a 201 whose status is "auth-completed" counts. On a wrong code pending stays,
            // so the owner can try again within the window.
            if (r.code != 201 ||
                runCatching { JSONObject(r.body).optString("status") }.getOrNull() != "auth-completed")
                return fail("That code didn't work. Check it, or start again for a new one.")
            // pending is cleared once finish returns, whether its report says linked or error. If
            // finish throws, pending stays.
            finish(ctx, flow.http, flow.verifier).also { pending = null }
        } catch (_: Throwable) {
            fail("Couldn't reach Blink. Check Defender's internet.")
        }
    }

    /** The last steps, shared by both ways in. */
    private fun finish(ctx: Context, http: Http, verifier: String): Report {
        // The second authorize call has no query: the session cookies identify the signed-in
        // session. follow = false keeps the redirect, whose Location holds the authorization code.
        val redirected = http.call("GET", "$OAUTH/oauth/v2/authorize",
            mapOf("User-Agent" to BROWSER_UA, "Accept" to "*/*",
                "Referer" to "$OAUTH/oauth/v2/signin"), follow = false)
        val authCode = BlinkParse.code(redirected.location)
            ?: return fail("Blink didn't complete the sign-in. Try again.")

        // Trades the code and the PKCE verifier for tokens. The hardware id and redirect must
        // match those sent to authorize.
        val token = http.call("POST", "$OAUTH/oauth/token", mapOf(
            "User-Agent" to "Blink/2511191620 CFNetwork/3860.200.71 Darwin/25.1.0",
            "Content-Type" to "application/x-www-form-urlencoded", "Accept" to "*/*",
        ), form(
            "app_brand" to "blink", "client_id" to CLIENT_ID, "code" to authCode,
            "code_verifier" to verifier, "grant_type" to "authorization_code",
            "hardware_id" to hardwareId(ctx), "redirect_uri" to REDIRECT, "scope" to "client",
        ))
        if (token.code != 200)
            return fail("Blink didn't hand over access (${token.code}). Try again.")
        // A 200 whose body isn't JSON throws here, and login or code turns that into the network
        // message.
        if (!saveTokens(ctx, JSONObject(token.body)))
            return fail("Blink's reply was incomplete. Try again.")

        // Which cluster serves the account, and which account it is.
        val tr = Http().call("GET", "https://rest-prod.immedia-semi.com/api/v1/users/tier_info", mapOf(
            "Authorization" to "Bearer ${prefs(ctx).getString("access", "")}",
            "User-Agent" to "27.0ANDROID_28373244",
            "Content-Type" to "application/x-www-form-urlencoded",
        ))
        // Only a reply that isn't JSON fails here; missing fields are stored as the optString and
        // optLong defaults.
        val tier = runCatching { JSONObject(tr.body) }.getOrNull()
            ?: return fail("Signed in, but Blink didn't say which account. Try again.")
        // Removing lost lets a later refused refresh raise its alert again.
        prefs(ctx).edit()
            .putString("tier", tier.optString("tier"))
            .putLong("account", tier.optLong("account_id"))
            .remove("lost")
            .apply()

        Journal.add(ctx, "network", "Blink account linked", null)
        // start must come after the tokens are saved, since it returns at once unless linked.
        start(ctx)
        // The first home fetch runs on its own thread so this reply doesn't wait for it; a failure
        // is dropped and the watch loop fetches again.
        Thread({ runCatching { refreshHome(ctx) } }, "bridavex-blink-first").start()
        return Report("Blink linked.", JSONObject().put("ok", true).put("state", "linked"))
    }

    private fun saveTokens(ctx: Context, t: JSONObject): Boolean {
        // An access token is required. A reply without a new refresh token keeps the stored one,
        // and fails only if none is stored.
        val access = t.optString("access_token").takeIf { it.isNotBlank() } ?: return false
        val refresh = t.optString("refresh_token").takeIf { it.isNotBlank() }
            ?: prefs(ctx).getString("refresh", null) ?: return false
        // Expiry is now plus expires_in seconds, 3600 when absent; expires_in 14400 puts it four
        // hours ahead. api and download refresh once they are within 60 s of it.
        prefs(ctx).edit()
            .putString("access", access).putString("refresh", refresh)
            .putLong("expires", System.currentTimeMillis() + t.optLong("expires_in", 3600) * 1000)
            .apply()
        return true
    }

    private fun fail(msg: String): Report =
        Report(msg, JSONObject().put("ok", false).put("state", "error"))

    fun unlink(ctx: Context): Report {
        // Clears everything in the file, including the hardware id, the clip marks and armedByUs.
        prefs(ctx).edit().clear().apply()
        // The watch thread sees linked turn false the next time its loop condition is checked,
        // after its current pass and sleep, and ends.
        pending = null; home = null; synchronized(clips) { clips.clear() }
        Journal.add(ctx, "network", "Blink account unlinked", null)
        // Its cards leave the home screen with it.
        Thread({ runCatching { HomeBridge.blinkCamerasChanged(ctx) } }, "bridavex-blink-home").start()
        return Report("Blink unlinked. Defender forgot its access.", JSONObject().put("ok", true))
    }

    // --- token + per-host call ----------------------------------------------

    /** The REST host of the account's cluster. */
    internal fun base(ctx: Context) = "https://rest-" + prefs(ctx).getString("tier", "prod") + ".immedia-semi.com"

    /**
     * 0 while no account has been saved.
     */
    internal fun account(ctx: Context) = prefs(ctx).getLong("account", 0L)

    /** Swaps the refresh token for a new access token; false when that fails. */
    private fun refreshToken(ctx: Context): Boolean {
        // Without a stored refresh token, false comes back with no network call.
        val refresh = prefs(ctx).getString("refresh", null) ?: return false
        // A network failure returns false without marking the account lost, so an outage alone
        // never asks the owner to sign in again.
        val r = runCatching {
            Http().call("POST", "$OAUTH/oauth/token", mapOf(
                "User-Agent" to "Blink/2511191620 CFNetwork/3860.200.71 Darwin/25.1.0",
                "Content-Type" to "application/x-www-form-urlencoded", "Accept" to "*/*",
            ), form(
                "grant_type" to "refresh_token", "refresh_token" to refresh,
                "client_id" to CLIENT_ID, "scope" to "client", "hardware_id" to hardwareId(ctx),
            ))
        }.getOrElse { return false }
        if (r.code == 200 && saveTokens(ctx, JSONObject(r.body))) return true
        // Blink refused the refresh outright: the owner has to sign in again.
        if (r.code in 400..401) lost(ctx)
        return false
    }

    private fun lost(ctx: Context) {
        // The lost flag limits the alert to one per loss. finish removes it when the account is
        // linked again, and unlink's clear removes it too.
        if (prefs(ctx).getBoolean("lost", false)) return
        prefs(ctx).edit().putBoolean("lost", true).apply()
        Ntfy.send(ctx, "Blink needs you to sign in again",
            "Defender lost access to your Blink account (a password change, or signed out " +
            "elsewhere). Open Tools → Blink on your iPhone.",
            3, listOf("key"), event = "blink-auth")
    }

    /** One authenticated call to Immedia, on the cluster our account lives on. A 401 earns us
     *  one refresh and one retry; past that the call is simply lost. */
    internal fun api(ctx: Context, method: String, path: String, body: String? = null): JSONObject? {
        // A token that is expired or expires within a minute is refreshed first. With no expiry
        // stored, the default 0 makes every call try a refresh.
        if (System.currentTimeMillis() > prefs(ctx).getLong("expires", 0) - 60_000 &&
            !refreshToken(ctx)) return null
        // There are at most two attempts. The second runs only after a 401 on the first and a
        // refresh that succeeded. A second 401 falls through to the non-2xx branch and gives null.
        repeat(2) {
            val r = Http().call(method, base(ctx) + path, mapOf(
                "Authorization" to "Bearer ${prefs(ctx).getString("access", "")}",
                "Content-Type" to "application/json",
                "User-Agent" to "27.0ANDROID_28373244",
            ), if (method == "POST") (body ?: "") else null)
            if (r.code == 401 && it == 0) {
                if (!refreshToken(ctx)) return null
                return@repeat
            }
            // A 2xx whose body isn't JSON, such as an empty one, gives an empty JSONObject.
            // Callers tell success from failure by null alone.
            return if (r.code in 200..299) runCatching { JSONObject(r.body) }.getOrDefault(JSONObject())
            else null.also { Log.w(TAG, "blink: $path → ${r.code}") }
        }
        return null
    }

    /** The raw bytes behind an authenticated path, or null. */
    internal fun download(ctx: Context, path: String, timeoutMs: Int = 15_000): ByteArray? {
        // The same expiry check as api, but a 401 here is not retried.
        if (System.currentTimeMillis() > prefs(ctx).getLong("expires", 0) - 60_000 &&
            !refreshToken(ctx)) return null
        return try {
            // The path is resolved against the tier host; a relative path joins that host, while
            // an absolute URL replaces it.
            val c = (URL(URL(base(ctx)), path).openConnection() as HttpURLConnection).apply {
                setRequestProperty("Authorization", "Bearer ${prefs(ctx).getString("access", "")}")
                setRequestProperty("User-Agent", "27.0ANDROID_28373244")
                connectTimeout = timeoutMs; readTimeout = timeoutMs
            }
            try {
                // Only a 200 gives bytes, all read into memory. Other statuses and any exception
                // give null.
                if (c.responseCode != 200) null else c.inputStream.use { it.readBytes() }
            } finally { c.disconnect() }
        } catch (_: Throwable) { null }
    }

    // --- the home ------------------------------------------------------------

    /** What the last poll learned. Null until the first poll answered. */
    @Volatile internal var home: BlinkParse.Home? = null
        private set
    /**
     * When the last refresh succeeded. A failed refresh leaves it unchanged, and setting it to 0
     * forces the next check to refresh.
     */
    @Volatile private var homeAt = 0L

    /**
     * Capped at 30. Every read and write holds the deque's own lock, since the watch thread and
     * the callers of json use it concurrently.
     */
    private val clips = ArrayDeque<BlinkParse.Clip>()   // newest first; what happened recently
    /**
     * Each read builds a new formatter, so no SimpleDateFormat instance is shared between threads.
     */
    private val hhmm get() = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Clips kept as evidence, aged out after [keepDays].
    private val evidence = CameraEvidence("blink-evidence", "Blink") { keepDays(it) }

    /**
     * Volatile so that start, called from different threads, sees the thread already running.
     */
    @Volatile private var worker: Thread? = null

    /** Starts the watch thread: new clips every two minutes, the home every ten. */
    fun start(ctx: Context) {
        // The application context is held so that the long-lived thread keeps no shorter-lived
        // context alive.
        val app = ctx.applicationContext
        if (!linked(app)) return
        // A second start while the thread is alive does nothing.
        if (worker?.isAlive == true) return

        worker = Thread({
            while (linked(app)) {
                try {
                    // The home is worth refetching far less often than the clips are.
                    if (System.currentTimeMillis() - homeAt > 10 * 60_000) {
                        refreshHome(app); purge(app)
                    }
                    // New clips are checked on every pass, about every two minutes.
                    newClips(app)
                } catch (e: Throwable) {
                    // A failed pass is logged by exception class only, and the loop goes on.
                    Log.w(TAG, "blink: watch failed: ${e.javaClass.simpleName}")
                }
                // An interrupt ends the thread; otherwise the next pass starts about two minutes
                // later.
                try { Thread.sleep(2 * 60_000) } catch (_: InterruptedException) { return@Thread }
            }
        }, "bridavex-blink")
        worker?.start()
    }

    /**
     * Null before the first poll has answered, or for an id not in the home.
     */
    fun nameOf(id: Long): String? = home?.cameras?.firstOrNull { it.id == id }?.name

    /** A failed call leaves the last good home in place. */
    internal fun refreshHome(ctx: Context) {
        // A failed call leaves home and homeAt unchanged, so the watch loop tries again on its
        // next pass.
        val body = api(ctx, "GET", "/api/v3/accounts/${account(ctx)}/homescreen") ?: return
        val h = BlinkParse.home(body)

        // One look at the sync module's own report, logged.
        runCatching {
            val sync = body.optJSONArray("sync_modules")?.optJSONObject(0)
            val storages = sync?.let { s -> s.keys().asSequence().filter {
                it.contains("storage") || it.contains("usb") }.associateWith { s.opt(it) } }
            body.optJSONArray("cameras")?.optJSONObject(0)
            val cameras = body.optJSONArray("cameras")
            val cams = (0 until (cameras?.length() ?: 0)).map {
                val o = cameras!!.getJSONObject(it)
                "${o.optString("name")}: snooze=${o.opt("snooze")} issues=${o.opt("issues")}"
            }
            // The regex drops numeric id fields, so {"account_id":123,"tier":"x"} logs as
            // {,"tier":"x"}; the result is then cut to 600 characters.
            fun plans(key: String): String? =
                body.opt(key)?.toString()
                    // Ids of the account and its parts stay out of the log.
                    ?.replace(Regex("\"(id|account_id|user_id|[a-z_]*_id)\":\\d+"), "")
                    // Bounded.
                    ?.take(600)
            Log.i(TAG, "blink: sync storage $storages; $cams; " +
                "subscriptions ${plans("subscriptions")}; entitlements ${plans("entitlements")}; " +
                "video_stats ${body.opt("video_stats")}")
        }

        // The comparison is of ordered id and name pairs, so a rename, an addition or a reorder
        // all count as a change.
        val before = home?.cameras?.map { it.id to it.name }
        // Stored before the alerts below, so a failing alert never keeps the new home from being
        // used.
        home = h; homeAt = System.currentTimeMillis()

        Log.i(TAG, "blink: armed ${h.networks.map { "${it.name}=${it.armed}" }}, " +
            "motion ${h.cameras.map { "${it.name}=${if (it.motion) "on" else "off"}" }}")

        // Tell the home screen when the camera list changed.
        if (before != h.cameras.map { it.id to it.name })
            HomeBridge.blinkCamerasChanged(ctx)

        // A sync module going quiet is invisible until a camera fails to record, so say so:
        // once, after a twenty-minute grace, and once more when it's back.
        val p = prefs(ctx); val now = System.currentTimeMillis()
        // Each sync module counts its missed polls in prefs under its own key. Missed counts 1 and
        // 2 are one refresh apart, about ten minutes in the watch loop, so the count of 2 means
        // about 20 minutes. The third miss and later ones stay quiet. Back online after two or
        // more misses sends the "back" alert; after a single miss the count resets silently.
        h.syncs.forEach { sync ->
            val key = "sync.${sync.id}"; val misses = p.getInt(key, 0)
            if (!sync.online) {
                p.edit().putInt(key, misses + 1).apply()
                // Second miss in a row: about 20 minutes.
                if (misses + 1 == 2)
                    Ntfy.send(ctx, "Blink Sync Module offline",
                        "“${sync.name}” has been offline for 20 minutes: your Blink cameras " +
                        "can't record or alert until it's back. Check its plug and the Wi-Fi.",
                        priority = 4, tags = listOf("movie_camera"), event = "blink-offline")
            } else {
                if (misses >= 2)
                    Ntfy.send(ctx, "Blink Sync Module back",
                        "“${sync.name}” is online again: your cameras record and alert.",
                        priority = 3, tags = listOf("movie_camera"), event = "blink-offline")
                if (misses != 0) p.edit().putInt(key, 0).apply()
            }
        }

        // At most one battery alert per camera every three days.
        h.cameras.filter { it.batteryLow }.forEach { cam ->
            val key = "battery.${cam.id}"
            // Three days is 259,200,000 ms. The mark is saved before the alert goes out, so a
            // failed send isn't tried again until three days later.
            if (now - p.getLong(key, 0L) > 3 * 24 * 3_600_000L) {
                p.edit().putLong(key, now).apply()
                Ntfy.send(ctx, "Blink: ${cam.name} needs batteries",
                    "Its batteries are low. Two AA lithium batteries; a dead camera records nothing.",
                    priority = 3, tags = listOf("battery"), event = "blink-battery")
            }
        }
    }

    /** Set while a background refresh started by [refreshHomeIfOlder] runs. */
    @Volatile private var refreshing = false

    /** Refreshes the home off the calling thread when it is at least [ms] old. */
    internal fun refreshHomeIfOlder(ctx: Context, ms: Long) {
        // A refresh this method started that is still running makes it return without starting
        // another.
        if (!linked(ctx) || refreshing) return
        if (System.currentTimeMillis() - homeAt < ms) return
        refreshing = true
        // The flag is cleared in finally, so a failed refresh doesn't block later ones.
        Thread({ try { refreshHome(ctx) } catch (_: Exception) {} finally { refreshing = false } },
            "bridavex-blink-home").start()
    }

    /** Clips from the last three hours that weren't here yet. A first run only learns where
     *  the stream is, so the backlog never lands in the tray at once. */
    private fun newClips(ctx: Context) {
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        // No "seen" key means this is the first listing since linking or since unlink's clear.
        val seeded = p.contains("seen")
        // Before the first listing, the mark starts ten minutes back.
        val seen = p.getLong("seen", now - 10 * 60_000)
        // The listing covers the last three hours (10,800,000 ms).
        val since = now - 3 * 3_600_000L

        // Only the first page of the listing is read.
        val body = api(ctx, "GET",
            "/api/v1/accounts/${account(ctx)}/media/changed?since=" +
            URLEncoder.encode(BlinkParse.since(since), "UTF-8") + "&page=1")
                ?: return
        // When the listing can't be read, the pass ends without moving either mark.
        val listed = BlinkParse.clips(body) ?: return

        // Seen by id, bounded to the last 200.
        val seenIds = p.getStringSet("seenIds", emptySet()) ?: emptySet()
        // A clip must fall inside the window and have an id not recorded yet. Sorting oldest first
        // means addFirst leaves the newest at the head of the deque.
        val fresh = listed.filter { it.at > since && it.id.toString() !in seenIds }.sortedBy { it.at }
        Log.i(TAG, "blink: clips in the last 3 h: ${listed.size}, newest " +
            "${listed.maxOfOrNull { it.at }?.let { hhmm.format(Date(it)) } ?: "–"}, new ${fresh.size}")
        if (fresh.isNotEmpty()) synchronized(clips) {
            fresh.forEach { clips.addFirst(it) }
            // The oldest entries drop off once there are more than 30.
            while (clips.size > 30) clips.removeLast()
        }

        // Even a listing with nothing new moves the window forward.
        p.edit()
            .putLong("seen", maxOf(seen, fresh.maxOfOrNull { it.at } ?: (now - 60_000)))
            .putStringSet("seenIds", (seenIds + fresh.map { it.id.toString() }).toList().takeLast(200).toSet())
            .apply()

        // On the first listing the clips are recorded and added to the deque, but none is looked
        // at or alerted, so the three-hour backlog never raises alerts.
        if (!seeded) return       // the first listing only learns where the stream is

        // The newest few new clips are looked at; the rest keep Blink's own kind.
        val looked = fresh.mapIndexed { i, c -> if (i >= fresh.size - 6) c.copy(kind = look(ctx, c)) else c }
        // The deque entries are replaced by id with the copies that carry the new kind.
        synchronized(clips) {
            looked.forEach { f ->
                val i = clips.indexOfFirst { it.id == f.id }; if (i >= 0) clips[i] = f
            }
        }
        // Each camera with a person clip is reported once, however many person clips it had.
        looked.filter { it.kind == "person" }.map { it.camera }.distinct()
            .forEach { runCatching { HomeCameras.person(ctx, it) } }
        // One alert per camera for its new clips.
        looked.groupBy { it.camera }.forEach { (camera, shown) ->
            val kinds = shown.mapNotNull { it.kind }.toSet()
            val first = shown.first()
            val alert = CameraAlert.compose(
                "Blink", "blink", camera, kinds, shown.size, hhmm.format(Date(first.at)), keepDays(ctx))
            Cameras.tell(ctx, "blink", camera, shown.mapNotNull { it.kind }.toSet(), alert, "bridavex://blink")
        }
    }

    /** What a clip shows: the clip itself is downloaded and looked at; when that gives no
     *  answer, its thumbnail is. A person clip may be kept as evidence. */
    private fun look(ctx: Context, c: BlinkParse.Clip): String? {
        // The access token is read once, with no refresh here; api refreshed it for the listing
        // just before.
        val headers = mapOf("Authorization" to "Bearer ${prefs(ctx).getString("access", "")}",
            "User-Agent" to "27.0ANDROID_28373244")

        // A clip without a media path goes straight to the thumbnail.
        c.media?.let { path ->
            // The clip itself, downloaded to a scratch file; deleted unless kept as evidence.
            val file = File(ctx.cacheDir, "blink-${c.id}.mp4")
            var kept = false
            try {
                val con = (URL(URL(base(ctx)), path).openConnection() as HttpURLConnection).apply {
                    headers.forEach { (k, v) -> setRequestProperty(k, v) }
                    // The read timeout is long, 90 s, because a whole video is downloaded.
                    connectTimeout = 15_000; readTimeout = 90_000
                }
                // A status other than 200, or no answer from CameraLook, falls through to the
                // thumbnail.
                if (con.responseCode == 200) {
                    con.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                    val mine = CameraLook.clip(ctx, file)
                    if (mine != null) {
                        try {
                            Log.i(TAG, "blink: ${c.camera} clip → ${mine.kind}")
                            HelpWatch.checkClip(ctx, file, c.camera)
                            // Decide before the still is recycled: both uses below need it.
                            if (mine.kind == "person") {
                                // keep reports whether the file was kept; if so, the outer finally
                                // leaves it in place.
                                kept = evidence.keep(ctx, c.id, c.camera, c.at, file, mine.still)
                                runCatching { Deter.person(ctx, c.camera, mine.still) }
                            }
                            // Returning from the inner try first recycles the still in the inner
                            // finally, then runs the outer finally on the scratch file.
                            return mine.kind
                        } finally {
                            mine.still?.recycle()
                        }
                    }
                }
                con.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "blink: clip look failed: ${e.javaClass.simpleName}")
            } finally {
                // The scratch file is removed on every path, errors included, unless it became
                // evidence.
                if (!kept) file.delete()
            }
        }

        // Fallback: the thumbnail only.
        val path = c.thumb ?: return null
        // A thumbnail path without ".jpg" gets it appended, so "/a/thumb" becomes "/a/thumb.jpg".
        val url = if (path.contains(".jpg")) path else "$path.jpg"
        return runCatching {
            val con = (URL(URL(base(ctx)), url).openConnection() as HttpURLConnection)
                .apply { headers.forEach { (k, v) -> setRequestProperty(k, v) } }
            val bytes = if (con.responseCode != 200) null else con.inputStream.use { it.readBytes() }
            con.disconnect()
            // Vision runs detect and then classify on the image bytes; a status other than 200 or
            // any exception gives null.
            bytes?.let { Vision.classify(Vision.detect(ctx, it)) }
        }.getOrNull()
    }

    /**
     * Called from the watch loop on each home refresh, about every ten minutes.
     */
    private fun purge(ctx: Context) = evidence.purge(ctx)

    /** What Blink was seen doing, newest first. */
    fun evidence(ctx: Context): Report = evidence.list(ctx)

    /** The latest kept still for the camera [name], with its time. */
    internal fun latestStill(ctx: Context, name: String): Pair<File, Long>? =
        evidence.latestStill(ctx, name)

    /** A kept clip's file, or its still's. */
    fun evidenceFile(ctx: Context, id: String, still: Boolean = false) = evidence.file(ctx, id, still)

    fun deleteEvidence(ctx: Context, id: String): Report = evidence.delete(ctx, id)

    fun json(ctx: Context): Report {
        val isLinked = linked(ctx)
        // Refresh a home older than two minutes before answering.
        if (isLinked && System.currentTimeMillis() - homeAt > 2 * 60_000)
            runCatching { refreshHome(ctx) }
        val h = home
        val r = JSONObject().put("linked", isLinked)
            .put("needsSignIn", prefs(ctx).getBoolean("lost", false))
            .put("armWithModes", armWithModes(ctx))
            .put("keepDays", keepDays(ctx))
            .put("checkedAt", homeAt)
        val networks = JSONArray().apply {
            h?.networks?.forEach { n -> put(JSONObject()
                .put("id", n.id).put("name", n.name).put("armed", n.armed)) }
        }
        r.put("networks", networks)
        val syncs = JSONArray().apply {
            h?.syncs?.forEach { s -> put(JSONObject().put("name", s.name).put("online", s.online)) }
        }
        r.put("syncs", syncs)
        val cams = JSONArray().apply {
            h?.cameras?.forEach { c ->
                put(JSONObject().put("id", c.id).put("name", c.name).put("kind", c.kind)
                    .put("batteryLow", c.batteryLow).put("online", c.online)
                    .put("motion", c.motion)
                    .put("tempC", c.tempC ?: JSONObject.NULL)
                    .put("wifiBars", c.wifiBars ?: JSONObject.NULL)
                    .put("syncBars", c.syncBars ?: JSONObject.NULL)
                    // The time of this camera's newest clip.
                    .put("lastClip", synchronized(clips) {
                        clips.firstOrNull { it.camera == c.name }?.at } ?: JSONObject.NULL))
            }
        }
        r.put("cameras", cams)
        val cl = JSONArray().apply {
            // The first 15 clips are copied under the lock, and the JSON is built outside it.
            synchronized(clips) { clips.take(15) }.forEach { c ->
                put(JSONObject().put("camera", c.camera).put("at", c.at)
                    .put("kind", c.kind ?: JSONObject.NULL))
            }
        }
        r.put("clips", cl)
        return Report(if (isLinked) "Blink: ${h?.cameras?.size ?: 0} cameras." else "Blink isn't linked.", r)
    }

    /** Arm or disarm one network, or all of them when [network] is null. */
    fun arm(ctx: Context, network: Long?, on: Boolean): Report {
        if (!linked(ctx)) return fail("Blink isn't linked.")
        // setArmed may fetch the home first if none has been polled yet.
        val done = setArmed(ctx, network, on)

        // "No change" covers both networks already in that state and requests that all failed; ok
        // is true either way.
        return Report(if (done > 0) { if (on) "Blink armed." else "Blink disarmed." } else "No change.",
            JSONObject().put("ok", true).put("changed", done))
    }

    /** Arms Blink while the empty or sentry mode is on, and disarms what the modes armed
     *  otherwise, when [armWithModes] allows. */
    fun modesChanged(ctx: Context) {
        if (!(linked(ctx) && armWithModes(ctx))) return
        // Either mode being on means armed. An unknown mode id counts as off.
        val on = listOf("empty", "sentry").any {
            val m = Modes.byId(ctx, it)
            m != null && Modes.isOn(ctx, m)
        }
        // The arm and disarm calls reach the network, so they run on their own thread, and their
        // failure is dropped.
        Thread({ runCatching { setArmed(ctx, null, on, byModes = true) } }, "bridavex-blink-arm").start()
    }

    /** The networks armed because of a mode: a mode only ever disarms those. */
    private fun armedByUs(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("armedByUs", emptySet()) ?: emptySet()

    /**
     * Returns how many networks actually changed state. With byModes set, armedByUs records which
     * networks the modes armed, so that turning the modes off disarms only those.
     */
    private fun setArmed(ctx: Context, id: Long?, on: Boolean, byModes: Boolean = false): Int {
        // Without a home, one synchronous refresh is tried; if still none, nothing changes and 0
        // comes back.
        val h = home ?: run { refreshHome(ctx); home ?: return 0 }
        var done = 0
        val mine = armedByUs(ctx).toMutableSet()
        for (n in h.networks) {
            if (id != null && n.id != id) continue
            val key = n.id.toString()
            // An explicit toggle takes the network back from the modes.
            if (!byModes) mine.remove(key)
            // The wanted state is compared with the last polled home, which may be up to ten
            // minutes old.
            if (n.armed == on) continue
            // The modes only disarm what they armed themselves.
            if (byModes && !on && key !in mine) continue
            val path = "/api/v1/accounts/${account(ctx)}/networks/${n.id}/state/" +
                if (on) "arm" else "disarm"
            // Only a successful call counts or changes armedByUs.
            if (api(ctx, "POST", path) != null) {
                done++
                if (byModes && on) mine.add(key) else mine.remove(key)
            }
        }
        // The set is saved on every call, including the removals from manual toggles.
        prefs(ctx).edit().putStringSet("armedByUs", mine).apply()
        if (done > 0) {
            Journal.add(ctx, "network", if (on) "Blink armed" else "Blink disarmed", null)
            // homeAt is reset and the home fetched again, so json shows the new armed state.
            homeAt = 0L
            refreshHome(ctx)
        }
        return done
    }

    /**
     * @param armWithModes whether the empty and sentry modes arm and disarm Blink too.
     * @param keepDays how many days clips are kept, 1 to 30; other values are ignored.
     */
    fun settings(ctx: Context, armWithModes: Boolean?, keepDays: Int? = null): Report {
        if (armWithModes != null) prefs(ctx).edit().putBoolean("armWithModes", armWithModes).apply()
        // A keepDays value outside 1 to 30 is dropped without an error.
        if (keepDays != null && keepDays in 1..30)
            prefs(ctx).edit().putInt("keepDays", keepDays).apply()
        // The answer comes from json, which may fetch the home first.
        return json(ctx)
    }

    /** One sign-in's HTTP session: no automatic redirects, and Blink's cookies carried along. */
    private class Http {
        /**
         * Maps cookie names to values in insertion order; a later Set-Cookie with the same name
         * replaces the value, and attributes such as Path are dropped.
         */
        val cookies = LinkedHashMap<String, String>()

        fun call(method: String, url: String, headers: Map<String, String> = emptyMap(),
                 body: String? = null, follow: Boolean = true): Resp {
            var m = method
            var u = url
            var b = body
            var hops = 0
            // At most 10 requests per call; a chain longer than that ends in the 599 below.
            while (hops < 10) {
                val c = URL(u).openConnection() as HttpURLConnection
                // Redirects are followed by hand so that each hop's cookies are captured and the
                // chain can stop at the app callback.
                c.instanceFollowRedirects = false
                c.requestMethod = m
                c.connectTimeout = 15_000
                c.readTimeout = 30_000
                for ((k, v) in headers) c.setRequestProperty(k, v)
                // Cookies go only to URLs containing "blink.com"; other hosts get none.
                if (cookies.isNotEmpty() && u.contains("blink.com"))
                    c.setRequestProperty("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
                if (b != null) {
                    c.doOutput = true
                    c.outputStream.use { it.write(b.toByteArray(Charsets.UTF_8)) }
                }
                val code = c.responseCode
                // Header names can be null, as for the status line, and casing varies, hence the
                // check.
                for ((k, values) in c.headerFields) {
                    if (k == null || !k.equals("Set-Cookie", ignoreCase = true)) continue
                    for (raw in values) {
                        // "sid=abc; Path=/; Secure" keeps only "sid=abc", stored as sid to abc.
                        val pair = raw.substringBefore(';')
                        // eq > 0 skips entries with no "=" or an empty name.
                        val eq = pair.indexOf('=')
                        if (eq > 0) cookies[pair.substring(0, eq).trim()] = pair.substring(eq + 1).trim()
                    }
                }
                val location: String? = c.getHeaderField("Location")
                val text = runCatching {
                    // Statuses of 400 and up are read from the error stream. A missing or
                    // unreadable stream gives "".
                    val stream = if (code >= 400) c.errorStream else c.inputStream
                    stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                }.getOrDefault("")
                c.disconnect()
                // The app's own callback scheme ends the chain: its query holds the code.
                if (!follow || code !in 300..399 || location == null || location.startsWith("immedia-blink:"))
                    return Resp(code, text, location)
                // A relative Location is resolved against the current URL.
                u = URL(URL(u), location).toString()
                // 302 and 303 switch to a GET without a body; 301, 307 and 308 resend the same
                // method and body.
                if (code == 302 || code == 303) {
                    m = "GET"
                    b = null
                }
                hops++
            }
            // 599 is what the caller sees after too many hops.
            return Resp(599, "", null)
        }
    }

    /**
     * location is the raw Location header of the last response, still relative if the server sent
     * it that way.
     */
    private class Resp(val code: Int, val body: String, val location: String?)
}
