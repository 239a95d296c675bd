/*
 * Brings up LinkService the way the host does and checks what it joins. That covers the local API
 * on its fixed loopback port, the cloud link through a Relay on loopback, and the notifications,
 * ringer, camera hub, inbox, NFC write jobs and share target. Requests go over real HTTP through
 * http, which returns the status, content type and raw bytes, so tests can check binary bodies and
 * error JSON alike. Several effects happen on other threads, so until polls for up to 5 s, while
 * Robolectric's main looper and clock move only when a test advances them. Each test tears down
 * the service, API, cloud, ringer and relay, which frees the fixed port for the next test.
 */
package dev.a17.bridavex.link

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import dev.a17.bridavex.stubs.Relay
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSystemClock

/** One answer of the local API: status, headers, body. */
private class Answer(val code: Int, val type: String?, val bytes: ByteArray) {
    /**
     * Decoded again on every read; json throws if the body isn't JSON.
     */
    val text get() = bytes.toString(Charsets.UTF_8)
    val json get() = JSONObject(text)
}

/** [method] [path] on the link's port 8642 over loopback; [key] as Bearer unless null. */
private fun http(path: String, key: String?, method: String = "GET", body: ByteArray? = null,
                 type: String? = null): Answer {
    // The API listens on the fixed LocalApi.PORT, so only one server can hold it at a time, and
    // down must stop it between tests.
    val c = URL("http://127.0.0.1:${LocalApi.PORT}$path").openConnection() as HttpURLConnection
    c.requestMethod = method
    // Redirects are returned as answers instead of being followed, so a 3xx status stays visible.
    c.instanceFollowRedirects = false
    // The long read timeout leaves room for requests that are held open, such as the NFC write
    // waiting on its prompt.
    c.readTimeout = 20_000
    key?.let { c.setRequestProperty("Authorization", "Bearer $it") }
    if (body != null) {
        c.doOutput = true
        type?.let { c.setRequestProperty("Content-Type", it) }
        c.outputStream.use { it.write(body) }
    }
    val code = c.responseCode
    // errorStream can be null when there is no body, and that case yields an empty array.
    val bytes = (if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
    return Answer(code, c.contentType, bytes)
}

/** Waits up to 5 s for [ok]. */
private fun until(ok: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5_000
    while (!ok() && System.currentTimeMillis() < end) Thread.sleep(20)
    // The condition is checked once more after the deadline, so a condition met at the last moment
    // still counts.
    return ok()
}

/** The link service brought up as the host does, and the API, relay and share target it joins. */
@RunWith(RobolectricTestRunner::class)
class LocalApiTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private lateinit var key: String
    /**
     * The relay is started when the test instance is built and stopped in down.
     */
    private val relay = Relay().start()
    private var service: ServiceController<LinkService>? = null

    @Before
    fun up() {
        key = LinkState.key(app)
        // Cloud dials the relay stand-in on loopback; ntfy backup stays off.
        app.getSharedPreferences("cloud", Context.MODE_PRIVATE).edit().putString("url", relay.url).commit()
        AlertSettings.setNtfyBackup(app, false)
    }

    @After
    fun down() {
        // service is null when a test never started it or has already destroyed it.
        service?.destroy()
        LocalApi.stop(); Cloud.stop(); Ringer.stop(app)
        relay.stop()
    }

    /** LinkService.start, then the host starting the service it asked for. */
    private fun startLink() {
        LinkService.start(app)
        // LinkService.start only asks the host. The shadow records that request, and the test
        // builds and starts the service from the recorded intent.
        val asked = shadowOf(app).nextStartedService
        assertEquals(LinkService::class.java.name, asked.component?.className)
        service = Robolectric.buildService(LinkService::class.java, asked).create().startCommand(0, 1)
    }

    @Test
    fun startBringsUpNotificationEnginePortAndCloudAndStopTakesThemDown() {
        startLink()
        assertTrue(LinkState.enabled(app) && LinkState.running)
        assertNotNull(nm.getNotificationChannel("link"))
        assertNotNull(nm.getNotificationChannel("link-alert"))
        val shown = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("Defender is on guard", shown.extras.getString("android.title"))
        // Receivers for power-connected and screen-on stand for the engine and the screen watcher
        // being registered.
        fun engineOn() = shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_POWER_CONNECTED) }
        fun screenWatched() = shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_ON) }
        assertTrue(engineOn() && screenWatched())
        assertEquals(200, http("/v1/modes/", key).code)
        // Cloud connects on another thread, so the connection is polled for.
        assertTrue(until { Cloud.connected })

        LinkService.stop(app)
        assertEquals(LinkService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Destroying the service runs its teardown, and the flags, receivers and cloud link are
        // checked after that.
        service!!.destroy(); service = null
        assertFalse(LinkState.enabled(app) || LinkState.running)
        assertFalse(engineOn() || screenWatched())
        assertFalse(Cloud.connected)
        // The listener's last close waits for its accept thread to wake, so the refusal may lag a moment.
        assertTrue(until { runCatching { Socket("127.0.0.1", LocalApi.PORT).close() }.exceptionOrNull() is ConnectException })
    }

    @Test
    fun withTheKeyTheApiServesClipsModesRingAndTheCamerasHonestRefusal() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        startLink()
        // The 3200 PCM bytes follow a counting pattern, so any shifted or dropped byte would fail
        // the comparison.
        val pcm = ByteArray(3200) { it.toByte() }
        val clip = http("/clips/${Clips.save(app, pcm)}.wav", key)
        assertEquals("audio/wav", clip.type)
        // The served bytes must be exactly the WAV wrap of the saved PCM, header included.
        assertArrayEquals(Clips.wav(pcm), clip.bytes)
        // Thirty-two zeros make an id with no clip behind it.
        assertEquals(404, http("/clips/${"0".repeat(32)}.wav", key).code)

        // The camera is allowed and the hub ready, but Robolectric's camera gives no frame: the
        // snapshot is refused honestly rather than answered with something else.
        assertTrue(LinkState.camReady)
        val snap = http("/v1/eyes/snapshot", key)
        assertEquals(503, snap.code)
        assertEquals("The camera gave no picture.", snap.json.getString("message"))

        val bag = Modes.byId(app, "bag")!!
        // bag is one of the modes byId knows without any setup.
        val on = http("/v1/modes/bag/on", key, "POST")
        assertEquals(200, on.code)
        assertTrue(Modes.isOn(app, bag))
        // The notification lists the modes on now.
        assertEquals("Bag guard", shadowOf(nm).getNotification(1).extras.getString("android.text"))
        // The modes summary names the mode that is on and when it went on.
        assertTrue(http("/v1/modes/", key).json.getString("message").startsWith("Bag guard on since"))

        val am = app.getSystemService(AudioManager::class.java)
        assertTrue(http("/v1/ring", key, "POST").json.getBoolean("ringing"))
        assertTrue(Ringer.ringing)
        // Ringing raises the alarm stream to its maximum volume.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun aStreamWhoseCameraStopsGivingFramesLetsTheCameraGoWhenTheViewerLeaves() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A back-facing camera is registered so the stream has a camera to open.
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        startLink()
        // Robolectric's camera opens but gives no frame, as a camera that stopped mid-stream.
        val c = URL("http://127.0.0.1:${LocalApi.PORT}/v1/eyes/stream").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $key")
        // The 200 arrives with the headers while the body keeps streaming, and the hub counts one
        // viewer.
        assertEquals(200, c.responseCode)
        assertEquals(1, EyesHub.watching)
        // The client closes its side, and the server notices only when it next waits on or writes
        // a frame.
        c.disconnect()
        // The stream's 3 s wait runs on Robolectric's clock, which moves only when told to.
        assertTrue(until { ShadowSystemClock.advanceBy(Duration.ofMillis(100)); EyesHub.watching == 0 })
    }

    @Test
    fun aRingStartedAgainLastsItsOwnThirtySeconds() {
        // Ringer's timers run on the main looper, so idleFor moves both time and those timers.
        val main = shadowOf(Looper.getMainLooper())
        Ringer.ring(app); main.idleFor(Duration.ofSeconds(20))
        // The stop and restart happen at 20 s, so the new ring's own thirty seconds end at 50 s.
        Ringer.stop(app); Ringer.ring(app); main.idleFor(Duration.ofSeconds(15))
        // The first ring's timer fell due at 30 s; the second ring runs on to 50 s.
        assertTrue(Ringer.ringing)
        // This reaches 50 s, when the second ring's own timer stops it.
        main.idleFor(Duration.ofSeconds(15))
        assertFalse(Ringer.ringing)
    }

    @Test
    fun inboxOpensALinkAndSavesAFileWhereInboxSays() {
        startLink()
        // A plain-text body holding a URL is treated as a link and opened with ACTION_VIEW.
        val link = http("/v1/inbox", key, "POST", "https://example.org/a".toByteArray(), "text/plain")
        assertEquals("link", link.json.getString("kind"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/a", opened.dataString)
        // A link the iPhone wraps in a plist comes with its ampersands escaped.
        http("/v1/inbox", key, "POST",
            "<plist><dict><key>URL</key><string>https://example.org/a?x=1&amp;y=2</string></dict></plist>".toByteArray(), "text/plain")
        // The &amp; is unescaped before the link is opened.
        assertEquals("https://example.org/a?x=1&y=2", shadowOf(app).nextStartedActivity.dataString)

        // The PNG signature bytes followed by 5000 zeros make the body a file rather than a link.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10) + ByteArray(5000)
        // Robolectric has no MediaStore: its resolver numbers inserts from 1, and the bytes
        // written to the new Downloads entry are caught here.
        val stored = java.io.ByteArrayOutputStream()
        // The stream is registered in advance for row 1, the row the first insert gets.
        shadowOf(app.contentResolver).registerOutputStream(
            android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), stored)
        val file = http("/v1/inbox", key, "POST", png, "image/png").json
        assertEquals("file", file.getString("kind"))
        assertArrayEquals(png, stored.toByteArray())
        val saved = shadowOf(app.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.uri)
        // The file is stored under Download/Defender with the name the answer reports.
        assertEquals("Download/Defender", saved.contentValues.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertEquals(file.getString("name"), saved.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
    }

    @Test
    fun nfcWriteWaitsForThePromptTheNotificationOpens() {
        startLink()
        // The request blocks until a tag is written, so it runs on its own thread while the test
        // plays the prompt.
        val pool = Executors.newSingleThreadExecutor()
        val asked = pool.submit<Answer> {
            http("/v1/nfc/write", key, "POST", "https://example.org/tag".toByteArray())
        }
        // The prompt's notification is posted asynchronously under id 2, and its content intent
        // opens NfcWriteActivity.
        assertTrue(until { shadowOf(nm).getNotification(2) != null })
        val open = shadowOf(shadowOf(nm).getNotification(2).contentIntent).savedIntent
        // setup takes the activity all the way to resumed, and the prompt must stay open while it
        // waits for a tag.
        val prompt = Robolectric.buildActivity(NfcWriteActivity::class.java, open).setup().get()
        assertFalse(prompt.isFinishing)
        // A written tag completes the job as onTagDiscovered does.
        val job = WriteJobs.get(open.getStringExtra("job")!!)!!
        assertEquals("https://example.org/tag", job.text)
        // Completing the job's result is what releases the waiting HTTP request with this report.
        job.result.complete(Report("✅ Wrote a link.", JSONObject().put("written", true).put("kind", "link")))
        val answer = asked.get(10, TimeUnit.SECONDS)
        pool.shutdown()
        assertEquals(200, answer.code)
        assertTrue(answer.json.getBoolean("written"))
    }

    @Test
    fun sharedTextReachesTheOutboxAndItsPageAndSetupFilesAreServed() {
        startLink()
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "door code 4821")
        // ShareActivity must be a resolvable target for text shares.
        assertTrue(app.packageManager.queryIntentActivities(share, 0).any { it.activityInfo.name == ShareActivity::class.java.name })
        // Creating the activity is enough to put the text into the Outbox.
        Robolectric.buildActivity(ShareActivity::class.java, share).create()
        val item = Outbox.all(app).first()
        assertEquals("text", item.kind)
        val page = http("/outbox/${item.id}", key)
        assertEquals(200, page.code)
        assertTrue(page.text.contains("door code 4821"))

        java.io.File(ShortcutFiles.dir(app), "Lock door.shortcut").writeBytes(byteArrayOf(1, 2, 3))
        // The setup page links each shortcut file with the key in its query, with spaces encoded
        // as %20.
        assertTrue(http("/setup/", key).text.contains("/setup/Lock%20door.shortcut?key=$key"))
        // That link is served with no Bearer header, because the key travels in its query.
        assertArrayEquals(byteArrayOf(1, 2, 3), http("/setup/Lock%20door.shortcut?key=$key", null).bytes)
    }

    @Test
    fun withoutTheRightKeyNothingIsDone() {
        startLink()
        // Both a missing key and a wrong 64-character key are refused.
        for (k in listOf(null, "0".repeat(64))) assertEquals(401, http("/v1/ring", k, "POST").code)
        // A wrong key in the query is refused as well.
        assertEquals(401, http("/v1/ring?key=nope", null, "POST").code)
        assertFalse(Ringer.ringing)
        assertEquals(401, http("/outbox/", null).code)
        // The refusal is logged, and since the log is newest first it appears as the first entry,
        // marked failed.
        assertFalse(LinkState.log.first().ok)
    }

    @Test
    fun throughTheRelayASealedRequestIsAnsweredSealedAndAnAlertArrivesAsAPush() {
        startLink()
        // The phone's frames are routed only once the home side is connected to the relay.
        assertTrue(until { Cloud.connected })
        val frames = LinkedBlockingQueue<JSONObject>()
        val phone = OkHttpClient().newWebSocket(
            Request.Builder().url(relay.url.replace("http", "ws") + "/v1/ws?role=phone&id=${Cloud.homeId(key)}").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
            })
        try {
            val rid = "0123456789abcdef0123456789abcdef"
            val req = JSONObject().put("m", "GET").put("p", "/v1/modes/").put("ts", System.currentTimeMillis())
            assertTrue(phone.send(JSONObject().put("t", "req").put("rid", rid)
                .put("box", Cloud.seal(key, req.toString(), "req:$rid")).toString()))
            // Frames of other types are skipped. If poll returns null after 10 s the sequence
            // ends, and first then throws, failing the test.
            fun next(t: String) = generateSequence { frames.poll(10, TimeUnit.SECONDS) }.first { it.getString("t") == t }
            val res = next("res")
            val head = JSONObject(Cloud.open(key, res.getString("box"), "res:$rid"))
            assertEquals(200, head.getInt("s"))
            // The body field b is Base64 with no line wraps.
            val body = JSONObject(String(Base64.decode(head.getString("b"), Base64.NO_WRAP)))
            assertTrue(body.has("modes"))

            // ntfy backup is off in up, yet the alert still reaches the phone as a sealed push
            // through the relay.
            Ntfy.send(app, "Door opened", "The front door opened.", 4, event = "door")
            val push = next("push")
            assertEquals("Door opened", JSONObject(Cloud.open(key, push.getString("box"), "push")).getString("title"))
        } finally {
            // Code 1000 is a normal WebSocket close.
            phone.close(1000, null)
        }
    }
}
