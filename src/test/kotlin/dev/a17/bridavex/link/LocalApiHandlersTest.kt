/*
 * Drives the local API's route table through a real ApiServer on an ephemeral loopback port,
 * sending one HTTP request per handler with the stored pairing key as Bearer. Each test seeds
 * state directly (the BLE radar's map, places.json, DeviceBook, AlertBook, Networks) or through
 * earlier calls. It then reads that state back through a GET route or the owning object to confirm
 * what the handler changed. The helpers fix the conventions: call returns the status and parsed
 * JSON even for error bodies, and ok demands a 200. Malformed arguments come back as 400, while a
 * handler's refusal comes back as 503 with its sentence.
 */
package dev.a17.bridavex.link

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The local API's handler paths, each tried through the server with the pairing key. */
@RunWith(RobolectricTestRunner::class)
class LocalApiHandlersTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A new server is created in up and stopped in down, so each test gets its own port and routes
     * start from a fresh server.
     */
    private lateinit var server: ApiServer

    @Before
    fun up() {
        // Port 0 lets the OS pick any free port, and boundPort reports the one it chose.
        server = ApiServer(ctx, 0, LocalApi.routes).also { it.start() }
    }

    @After
    fun down() = server.stop()

    /** One request with the pairing key as Bearer: the status and the JSON answer. */
    private fun call(path: String, method: String = "POST", body: String? = null): Pair<Int, JSONObject> {
        val c = URL("http://127.0.0.1:${server.boundPort}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        // The key is read from LinkState on every call, so it always matches what the app holds in
        // this test's prefs.
        c.setRequestProperty("Authorization", "Bearer ${LinkState.key(ctx)}")
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        // HttpURLConnection throws from inputStream on a 4xx or 5xx status, so error bodies are
        // read from errorStream. Every answer, errors included, must parse as JSON.
        val text = (if (code >= 400) c.errorStream else c.inputStream).use { it.readBytes().toString(Charsets.UTF_8) }
        return code to JSONObject(text)
    }

    /**
     * The path and the answer go into the failure message, so an unexpected status shows what the
     * handler said.
     */
    private fun ok(path: String, method: String = "POST", body: String? = null): JSONObject =
        call(path, method, body).let { (code, json) -> assertEquals("$path: $json", 200, code); json }

    private fun get(path: String) = ok(path, "GET")

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Turns an array of objects into a list so single, map and count can be used on it.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    @Test
    fun bleThingsAreAddedListedAndForgotten() {
        // Radar has just heard the keys.
        val heard = BleRadar::class.java.getDeclaredField("devices").apply { isAccessible = true }
        // devices is private to BleRadar, so reflection writes into its map as though a scan had
        // just heard the tag. Setting lastSeen to now keeps the entry current.
        @Suppress("UNCHECKED_CAST")
        (heard.get(BleRadar) as ConcurrentHashMap<String, BleRadar.Dev>)["7A:11:22:33:44:55"] =
            BleRadar.Dev("7A:11:22:33:44:55").apply { name = "Tile"; lastSeen = System.currentTimeMillis() }

        // The address is sent in lowercase and still matches the radar's uppercase key.
        assertTrue(ok("/v1/things/add?address=7a:11:22:33:44:55&label=Keys").getBoolean("ok"))
        val thing = get("/v1/things").getJSONArray("things").objects().single()
        assertEquals("Keys", thing.getString("label"))
        assertTrue(thing.getBoolean("fixedAddress"))
        // An address the radar never heard is refused with ok false inside a 200, not with an HTTP
        // error.
        assertFalse(ok("/v1/things/add?address=C4:00:00:00:00:01&label=Bag").getBoolean("ok"))

        // Forget takes the id that the listing gave, not the address.
        ok("/v1/things/forget?id=${thing.getString("id")}")
        assertEquals(0, get("/v1/things").getJSONArray("things").length())
    }

    @Test
    fun bleWatchRuleIsAddedAndDeleted() {
        // The rule travels as a JSON body, and its id is taken from the answer for the delete
        // below.
        val id = ok("/v1/blewatch/rule",
            body = """{"address":"a4:c1:38:00:11:22","label":"Fridge","metric":"tempC","op":"above","value":8}""")
            .getString("id")
        val rule = get("/v1/blewatch").getJSONArray("rules").objects().single()
        assertEquals(id, rule.getString("id"))
        // The stored address comes back uppercased, although it was sent in lowercase.
        assertEquals("A4:C1:38:00:11:22", rule.getString("address"))

        ok("/v1/blewatch/rule/delete?id=$id")
        assertEquals(0, get("/v1/blewatch").getJSONArray("rules").length())
    }

    @Test
    fun badArgumentsAndRefusalsAnswerErrors() {
        // A missing or malformed argument is the caller's: 400, with what to send.
        assertEquals(400, call("/v1/blewatch/rule/delete").first)
        // level must be a number, which the tuning test below sends; a word fails as a bad
        // argument.
        assertEquals(400, call("/v1/tuning/set?trigger=motion&level=high").first)
        // A level word that trial doesn't take is also a bad argument.
        assertEquals(400, call("/v1/context/trial?title=x&level=loud").first)
        // A handler's refusal is an Unavailable: 503 with its sentence.
        val (code, json) = call("/v1/blewatch/rule", body = """{"metric":"co2","op":"above","address":"A4:C1:38:00:11:22","value":1}""")
        // co2 is not among the accepted metrics, so the handler refuses the rule and its sentence
        // travels back with the 503.
        assertEquals(503, code)
        assertEquals("Pick temperature, humidity or battery.", json.getString("message"))
    }

    @Test
    fun customModeIsCreatedScheduledAndDeleted() {
        // parts lists what the custom mode covers. The new id is then found by listing every mode.
        val id = ok("/v1/modes/custom", body = """{"name":"Night","parts":["sound","trackers"]}""").getString("id")
        assertTrue(get("/v1/modes/").toString().contains(id))

        ok("/v1/modes/$id/schedule", body = """{"on":"23:00","off":"07:00","days":[1,2,3]}""")
        assertEquals("23:00", Modes.schedule(ctx, Modes.byId(ctx, id)!!)!!.getString("on"))
        // An hour without its leading zero makes the schedule body a refusal, giving 503 rather
        // than 400.
        assertEquals(503, call("/v1/modes/$id/schedule", body = """{"on":"7:00","off":"08:00"}""").first)

        // DELETE on the mode's own path removes it, after which byId finds nothing.
        ok("/v1/modes/$id", "DELETE")
        assertEquals(null, Modes.byId(ctx, id))
    }

    @Test
    fun placesAreListedRenamedAndForgotten() {
        // Two places are seeded straight into the file that the places handlers read.
        File(ctx.filesDir, "places.json").writeText(
            """[{"id":"p1","kind":"home","last":2000,"hours":[]},{"id":"p2","kind":"work","last":1000,"hours":[]}]""")
        assertEquals(listOf("p1", "p2"), get("/v1/places").getJSONArray("places").objects().map { it.getString("id") })

        // The name is URL-encoded with surrounding spaces, and it comes back trimmed.
        assertEquals("Mum's", ok("/v1/places/rename?id=p2&name=${enc(" Mum's ")}").getString("name"))
        // After p1 is forgotten only p2 remains, and it keeps the new name.
        ok("/v1/places/forget?id=p1")
        val left = get("/v1/places").getJSONArray("places").objects().single()
        assertEquals("Mum's", left.getString("name"))
    }

    @Test
    fun devicesAreListedAndMarked() {
        // One scanned device is seeded on network Casa with watch and learning on, and the phone's
        // own address is given as self.
        DeviceBook.update(ctx, "Casa", JSONObject().put("self", "192.168.1.9").put("devices", JSONArray()
            .put(JSONObject().put("ip", "192.168.1.20").put("name", "tv.local").put("kind", "tv"))), watch = true, learning = true)
        val tv = get("/v1/devices?net=Casa").getJSONArray("devices").objects().single()
        assertEquals("192.168.1.20", tv.getString("ip"))

        // The id from the listing is encoded before it goes into the query, and the + in the label
        // decodes to a space.
        assertTrue(ok("/v1/devices/mark?net=Casa&id=${enc(tv.getString("id"))}&state=ours&label=Den+TV").getBoolean("ok"))
        val marked = get("/v1/devices?net=Casa").getJSONArray("devices").objects().single()
        assertEquals("ours", marked.getString("state"))
        assertEquals("Den TV", marked.getString("label"))
        // Marking an id the book doesn't hold answers ok false with a 200.
        assertFalse(ok("/v1/devices/mark?net=Casa&id=gone&state=ours").getBoolean("ok"))

        // A device that starts giving its name stays one entry.
        fun scan(name: String) = DeviceBook.update(ctx, "Casa", JSONObject().put("self", "192.168.1.9").put("devices", JSONArray()
            .put(JSONObject().put("ip", "192.168.1.21").put("name", name))), watch = true, learning = true)
        // The same IP is scanned first without a name and then named twice. It must stay a single
        // entry rather than becoming a new device.
        scan(""); scan("pc.local"); scan("pc.local")
        assertEquals(1, get("/v1/devices?net=Casa").getJSONArray("devices").objects().count { it.getString("ip") == "192.168.1.21" })
    }

    @Test
    fun networkIsWatched() {
        // seen records Cafe as a known network, still unwatched.
        Networks.seen(ctx, "Cafe")
        fun cafe() = get("/v1/networks").getJSONArray("networks").objects().single { it.getString("id") == "Cafe" }
        assertFalse(cafe().getBoolean("watched"))
        // on=1 turns watching on, and cafe() re-reads the list every time it is called.
        ok("/v1/networks/watch?id=Cafe&on=1")
        assertTrue(cafe().getBoolean("watched"))
    }

    @Test
    fun tuningLevelsAreSetAndReset() {
        // A level above the top of the range is clamped: 9 is stored as 5.
        assertEquals(5, ok("/v1/tuning/set?trigger=motion&level=9").getInt("motion"))
        assertEquals(5, get("/v1/tuning").getInt("motion"))
        // An unknown trigger is answered with a 200 and a message, unlike the non-numeric level's
        // 400.
        assertEquals("Unknown trigger.", ok("/v1/tuning/set?trigger=smell&level=2").getString("message"))
        // Reset brings motion back to 3.
        assertEquals(3, ok("/v1/tuning/reset").getInt("motion"))
    }

    @Test
    fun deterHelpAndSkySettingsAreReadAndChanged() {
        // The defaults checked here are deter on, help not anytime and sky warnings on.
        assertTrue(get("/v1/deter").getBoolean("on"))
        ok("/v1/deter/settings?on=0&lang=en")
        get("/v1/deter").let { assertFalse(it.getBoolean("on")); assertEquals("en", it.getString("lang")) }

        assertFalse(get("/v1/help").getBoolean("anytime"))
        // Both help settings change in one call.
        ok("/v1/help/settings?on=0&anytime=1")
        get("/v1/help").let { assertFalse(it.getBoolean("on")); assertTrue(it.getBoolean("anytime")) }

        // Warnings only: the sky watch itself stays off, so nothing fetches a forecast.
        assertTrue(get("/v1/sky").getBoolean("warn"))
        // The answer carries the new warn value, and on is then checked separately.
        assertFalse(ok("/v1/sky/set?warn=0").getBoolean("warn"))
        assertFalse(get("/v1/sky").getBoolean("on"))
    }

    @Test
    fun phoneFenceMovesTheIphoneHomeAndAway() {
        // The home state carries the iPhone's address, which the fence stores.
        ok("/v1/fence?state=home&ip=192.168.1.30")
        assertEquals("home", PhoneFence.state(ctx))
        assertEquals("192.168.1.30", PhoneFence.ip(ctx))
        assertEquals("Defender knows your iPhone is away.", ok("/v1/fence?state=away").getString("message"))
        assertEquals("away", PhoneFence.state(ctx))
        // An unknown state such as lost is refused with ok false.
        assertFalse(ok("/v1/fence?state=lost").getBoolean("ok"))
    }

    @Test
    fun alertAnswerAcknowledgesAnOpenAlert() {
        // newId draws a fresh id, and opened records it as an open alert at ATTENTION.
        val id = AlertBook.newId()
        AlertBook.opened(ctx, id, "Loud sound", "In the living room", "sound", Signals.Level.ATTENTION)
        assertEquals("Got it: the others know you're on it.", ok("/v1/alerts/answer?id=$id&by=Ana").getString("message"))
        // The first answer wins.
        assertEquals("Ana is already on it.", ok("/v1/alerts/answer?id=$id&by=Luis").getString("message"))
        // An id that the book never opened reads as a closed alert.
        assertEquals("That alert is already closed.", ok("/v1/alerts/answer?id=000000000000").getString("message"))
    }

    @Test
    fun homeBridgeGivesItsPairingPinAndSetupUri() {
        val pin = get("/v1/homekit/pin").getString("pin")
        assertTrue(pin, pin.matches(Regex("""\d{3}-\d{2}-\d{3}""")))
        val uri = get("/v1/homekit/setup-uri").getString("uri")
        assertTrue(uri, uri.matches(Regex("""X-HM://[0-9A-Z]{9}[0-9A-Z]{4}""")))
        // A second request must return the same pin as the first.
        assertEquals(pin, get("/v1/homekit/pin").getString("pin"))
    }

    @Test
    fun doctorAndToolsGiveTheirReports() {
        val doctor = get("/v1/doctor")
        // Only the wifi check's presence and a non-empty summary are asserted, so the test passes
        // whatever state Robolectric's network is in.
        assertTrue(doctor.getJSONArray("checks").objects().any { it.getString("id") == "wifi" })
        assertTrue(doctor.getString("message").isNotEmpty())
        val tools = get("/v1/tools")
        assertTrue(tools.has("network") && tools.has("people") && tools.has("newDevices"))
    }

    @Test
    fun cloudSignInsReachTheirFirstStepAndAnswerErrors() {
        // Blink: the sign-in asks for what it needs, and a code without a sign-in is refused.
        ok("/v1/blink/login", body = """{"email":"me@example.com"}""").let {
            // A login with no password stops at the first step with state error.
            assertEquals("error", it.getString("state")); assertEquals("Send email and password.", it.getString("message"))
        }
        // A code sent without a sign-in in progress is refused as expired.
        assertEquals("Start again: the sign-in expired.", ok("/v1/blink/code", body = """{"code":"123456"}""").getString("message"))

        // Ring: the same first step, and nothing is linked before Ring has answered.
        ok("/v1/ringcam/login", body = """{"email":"me@example.com","password":""}""").let {
            assertEquals("error", it.getString("state")); assertEquals("Send email and password.", it.getString("message"))
        }
        assertEquals("Start again: the sign-in expired.", ok("/v1/ringcam/code", body = """{"code":"123456"}""").getString("message"))
        // Until a Ring sign-in completes, recordings are refused and the status reports that
        // nothing is linked.
        assertEquals("Ring isn't linked.", get("/v1/ringcam/recording?id=1").getString("message"))
        assertFalse(get("/v1/ringcam").getBoolean("linked"))

        // Nest: the project is saved, Google's sign-in page is handed out, and a cancelled or
        // foreign callback is refused before any exchange.
        assertEquals("setup", ok("/v1/nest/setup",
            body = """{"projectId":"defender-home-01","clientId":"123456789-abcdefghij0123.apps.googleusercontent.com"}""")
            .getString("state"))
        // The sign-in URL is built from the project id that setup saved.
        val url = ok("/v1/nest/auth/start").getString("url")
        assertTrue(url, url.startsWith("https://nestservices.google.com/partnerconnections/defender-home-01/auth?"))
        // A callback carrying error=access_denied is read as a cancelled sign-in.
        assertEquals("Google sign-in was cancelled.", ok("/v1/nest/auth/finish",
            body = JSONObject().put("url", "app:/cb?error=access_denied").toString()).getString("message"))
        // A callback whose state doesn't match the one issued by auth/start is refused.
        assertEquals("That sign-in expired or isn't Defender's. Start again.", ok("/v1/nest/auth/finish",
            body = JSONObject().put("url", "app:/cb?code=abc&state=other").toString()).getString("message"))
        // optBoolean reads a missing linked field as false.
        assertFalse(get("/v1/nest").optBoolean("linked"))
    }

    @Test
    fun nestShowsTheRedirectItsWebSignInSends() {
        // The owner registers the redirect /v1/nest shows; with a client secret the sign-in sends it.
        ok("/v1/nest/setup", body = """{"projectId":"defender-home-01",
            "clientId":"123456789-abcdefghij0123.apps.googleusercontent.com","clientSecret":"s3cret"}""")
        // This setup includes a client secret, unlike the one in the test above.
        val url = ok("/v1/nest/auth/start").getString("url")
        // The redirect_uri in the sign-in URL must equal the redirect that /v1/nest reports,
        // compared in URL-encoded form and followed by another parameter.
        assertTrue(url, url.contains("redirect_uri=" + enc(get("/v1/nest").getString("redirect")) + "&"))
    }
}
