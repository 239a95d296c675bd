/*
 * Runs a Bluetooth LE GATT server that stands in for Wi-Fi. A paired phone can write encrypted
 * network credentials, read a status text and an encrypted health reading, and send chunked
 * requests whose answers stream back as notifications. refresh decides whether the server should
 * run and calls start or stop. start builds the service, opens the server, advertises with an
 * hourly rotating tag and starts a thread that re-advertises when the hour changes. Credential
 * writes are reassembled per device and pass through open and handle; request pieces pass through
 * linkPiece, a per-device worker, serveLink and serveLinkNotify, which share maps keyed by device
 * address that stop clears.
 */
package dev.a17.bridavex.link

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.math.min

object WifiBle {
    /**
     * Primary service UUID; it is advertised and also keys the service data that carries the
     * hourly tag.
     */
    val SERVICE: UUID = UUID.fromString("6f1a0001-5d1e-4b6e-9a3c-0d3f3e5e17a1")
    private val CREDS: UUID = UUID.fromString("6f1a0002-5d1e-4b6e-9a3c-0d3f3e5e17a1")
    private val STATUS: UUID = UUID.fromString("6f1a0003-5d1e-4b6e-9a3c-0d3f3e5e17a1")
    internal val HEALTH: UUID = UUID.fromString("6f1a0004-5d1e-4b6e-9a3c-0d3f3e5e17a1")
    internal val REQ: UUID = UUID.fromString("6f1a0005-5d1e-4b6e-9a3c-0d3f3e5e17a1")
    private val RES: UUID = UUID.fromString("6f1a0006-5d1e-4b6e-9a3c-0d3f3e5e17a1")
    private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    // Per-device state of the offline request link.
    internal val reqBuf = ConcurrentHashMap<String, ByteArrayOutputStream>()
    /**
     * Negotiated MTU per device from onMtuChanged; when absent, callers assume 23.
     */
    internal val mtu = ConcurrentHashMap<String, Int>()
    /**
     * One-permit semaphore per device, taken before each notification and released in
     * onNotificationSent, so at most one notification per device is in flight.
     */
    internal val sent = ConcurrentHashMap<String, java.util.concurrent.Semaphore>()
    /**
     * Single-thread executor per device, so one device's requests are answered in order and off
     * the GATT callback thread.
     */
    internal val workers = ConcurrentHashMap<String, java.util.concurrent.ExecutorService>()
    /**
     * Seq byte of the request a device is currently sending or being answered for; a newer start
     * piece replaces it, which drops late pieces and aborts older answers.
     */
    internal val currentSeq = ConcurrentHashMap<String, Int>()
    /**
     * Set in start and cleared in stop; serveLink does nothing while it is null.
     */
    @Volatile internal var resChar: BluetoothGattCharacteristic? = null
    @Volatile var bleRequests = 0
        private set
    /**
     * Refreshed only on a read at offset 0, so a long read continuing at higher offsets slices the
     * same ciphertext instead of a new one with a different IV.
     */
    @Volatile internal var healthCache: ByteArray = ByteArray(0)

    /**
     * Answer cap of 3 × 1024 × 1024 = 3,145,728 bytes per request.
     */
    private const val MAX_ANSWER = 3 * 1024 * 1024

    /**
     * Reassembly buffers for credential writes, keyed by device address.
     */
    internal val buffers = ConcurrentHashMap<String, ByteArrayOutputStream>()
    @Volatile private var server: BluetoothGattServer? = null
    @Volatile private var beaconUntil: Long = 0
    /**
     * Callback of the running advertisement, kept because stopping needs the same object.
     */
    @Volatile private var advertising: AdvertiseCallback? = null
    /**
     * Served on the status characteristic and copied into the health reading's text.
     */
    @Volatile internal var lastStatus: String = "Waiting for a Wi-Fi network from your iPhone."

    // When and from which network Wi-Fi was lost, reported in the health reading.
    @Volatile private var wifiLostAt: Long = 0
    @Volatile private var lostSsid: String? = null

    /**
     * Both runtime permissions must be granted; otherwise refresh stops the server.
     */
    private fun allowed(ctx: Context): Boolean {
        val perms = listOf(
            "android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.BLUETOOTH_CONNECT",
        )
        return perms.all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }


    @Synchronized
    fun refresh(ctx: Context) {
        // Serve over Bluetooth while there is no validated Wi-Fi, or always if the user asked for it.
        val app = ctx.applicationContext
        // Example: on Wi-Fi whose default network is not validated, gateDown is true even with
        // bleAlways off; on validated home Wi-Fi without fallback, it is false.
        val gateDown = app.getSharedPreferences("watch", Context.MODE_PRIVATE)
            .getBoolean("bleAlways", false) || lanInfo(app)?.onWifi != true || WifiJoin.onFallback(app) || !internetValidated(app)
        val want = LinkState.running && gateDown
        // start and stop are both idempotent, so calling refresh repeatedly is harmless.
        if (want && allowed(app)) start(app) else stop(app)
        // Failures in the sound link refresh are swallowed so they cannot break Bluetooth
        // handling.
        runCatching { SoundLink.refresh(app) }
    }

    @Suppress("DEPRECATION")
    private fun start(ctx: Context) {
        // Already running; a second start would open a duplicate server.
        if (server != null) return
        val bm = ctx.getSystemService(BluetoothManager::class.java) ?: return
        val adapter = bm.adapter ?: return
        if (!adapter.isEnabled) return

        val status = BluetoothGattCharacteristic(STATUS, BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ)
        val creds = BluetoothGattCharacteristic(CREDS, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        val health = BluetoothGattCharacteristic(HEALTH, BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ)

        val req = BluetoothGattCharacteristic(REQ, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        val res = BluetoothGattCharacteristic(RES, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ)
        res.addDescriptor(BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        // Published before the server opens so the worker threads can notify through it.
        resChar = res
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(creds)
            addCharacteristic(status)
            addCharacteristic(health)
            addCharacteristic(req)
            addCharacteristic(res)
        }

        // Only the first start after a stop records when and from which network Wi-Fi was lost;
        // stop resets wifiLostAt to 0.
        if (wifiLostAt == 0L) {
            wifiLostAt = System.currentTimeMillis()
            lostSsid = Home.ssid(ctx)
        }

        // lateinit because the callback refers to the server before openGattServer returns it.
        lateinit var gatt: BluetoothGattServer
        val callback = object : BluetoothGattServerCallback() {
            override fun onCharacteristicWriteRequest(
                d: BluetoothDevice, id: Int, c: BluetoothGattCharacteristic,
                prepared: Boolean, needsReply: Boolean, offset: Int, value: ByteArray
            ) {
                if (c.uuid == REQ) {
                    // Request pieces are acknowledged before processing so the phone can send the
                    // next one right away.
                    if (needsReply) gatt.sendResponse(d, id, BluetoothGatt.GATT_SUCCESS, 0, null)
                    linkPiece(ctx, gatt, d, value)
                    return
                }
                val buf = buffers.getOrPut(d.address) { ByteArrayOutputStream() }
                // A write at offset 0 begins a new value, discarding anything left from an
                // unfinished one.
                if (offset == 0) buf.reset()
                buf.write(value)
                // A plain write is handled at once; prepared pieces wait for onExecuteWrite.
                if (!prepared) {
                    val ok = handle(ctx, buf.toByteArray())
                    buf.reset()
                    if (needsReply)
                        gatt.sendResponse(d, id, if (ok) BluetoothGatt.GATT_SUCCESS
                            else BluetoothGatt.GATT_FAILURE, 0, null)
                } else if (needsReply) {
                    // A prepared write is answered by echoing its offset and value, as the
                    // long-write procedure expects.
                    gatt.sendResponse(d, id, BluetoothGatt.GATT_SUCCESS, offset, value)
                }
            }

            override fun onExecuteWrite(d: BluetoothDevice, id: Int, execute: Boolean) {
                val buf = buffers.remove(d.address)
                // A cancelled or empty execute counts as success; only a decryption or join
                // failure reports GATT_FAILURE.
                val ok = if (execute && buf != null) handle(ctx, buf.toByteArray()) else true
                gatt.sendResponse(d, id, if (ok) BluetoothGatt.GATT_SUCCESS
                    else BluetoothGatt.GATT_FAILURE, 0, null)
            }

            override fun onDescriptorWriteRequest(
                d: BluetoothDevice, id: Int, desc: BluetoothGattDescriptor,
                prepared: Boolean, needsReply: Boolean, offset: Int, value: ByteArray
            ) {
                // Descriptor writes, such as enabling notifications, are acknowledged but not
                // stored.
                if (needsReply) gatt.sendResponse(d, id, BluetoothGatt.GATT_SUCCESS, 0, null)
            }

            override fun onMtuChanged(d: BluetoothDevice, m: Int) {
                mtu[d.address] = m
            }

            override fun onNotificationSent(d: BluetoothDevice, status: Int) {
                sent[d.address]?.release()
            }

            override fun onConnectionStateChange(d: BluetoothDevice, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    reqBuf.remove(d.address); mtu.remove(d.address)
                    currentSeq.remove(d.address)
                    // Releasing extra permits wakes a worker blocked in tryAcquire, so it does not
                    // wait the full 3 seconds.
                    sent.remove(d.address)?.release(64)
                    workers.remove(d.address)?.shutdownNow()
                }
            }

            override fun onCharacteristicReadRequest(d: BluetoothDevice, id: Int, offset: Int,
                                                     c: BluetoothGattCharacteristic) {
                // Example: a 300-byte reading read in 180-byte parts is built at offset 0; the
                // offset 180 read returns bytes 180–299 of that same cached array.
                if (c.uuid == HEALTH && offset == 0) healthCache = health(ctx)
                val full = if (c.uuid == HEALTH) healthCache else lastStatus.toByteArray()
                // An offset past the end yields an empty slice instead of an exception.
                val slice = if (offset < full.size) full.copyOfRange(offset, full.size) else ByteArray(0)
                gatt.sendResponse(d, id, BluetoothGatt.GATT_SUCCESS, offset, slice)
            }
        }
        val opened = bm.openGattServer(ctx, callback) ?: return
        gatt = opened
        gatt.addService(service)
        server = gatt
        advertise(ctx, adapter)
        Log.i("BridavexLink", "wifi-ble: offline, waiting for a network over Bluetooth")

        // The loop runs until this server is replaced or stopped, checked by identity every
        // minute.
        val thread = Thread({
            try {
                while (server === gatt) {
                    Thread.sleep(60_000)
                    // Rechecked under the WifiBle lock (the same monitor as @Synchronized refresh)
                    // so it cannot re-advertise after stop.
                    if (server === gatt && tagHour != hourNow()) synchronized(WifiBle) {
                        if (server === gatt) advertise(ctx, adapter)
                    }
                }
            } catch (_: InterruptedException) {
            }
        }, "bridavex-ble-tag")
        thread.start()
    }

    // Advertise for a while so the iPhone can find us; a later call extends the window.
    fun beacon(ctx: Context, seconds: Int): Report {
        val bm = ctx.getSystemService(BluetoothManager::class.java)
        val adapter = bm?.adapter
        if (adapter == null || !adapter.isEnabled)
            return Report("Bluetooth is off on Defender.", JSONObject().put("ok", false))
        // Same advertisement as the offline server uses.
        if (server == null) synchronized(WifiBle) {
            advertise(ctx, adapter)
            // Each call pushes the deadline later, so the stop thread of an earlier, shorter call
            // leaves advertising on.
            beaconUntil = maxOf(beaconUntil, System.currentTimeMillis() + seconds * 1000L)
            Thread({
                Thread.sleep(seconds * 1000L)
                // Only stop a lingering beacon: once the server is up it owns advertising.
                synchronized(WifiBle) {
                    // Stops only if the server has not started meanwhile and no later call
                    // extended the window.
                    if (server == null && System.currentTimeMillis() >= beaconUntil)
                        advertising?.let { runCatching { adapter.bluetoothLeAdvertiser?.stopAdvertising(it) } }
                            .also { advertising = null }
                }
            }, "bridavex-ble-beacon").start()
        }
        // Integer division: 90 seconds reads as 1 min, 45 seconds as 0 min.
        val target = "Defender is announcing itself over Bluetooth for " + seconds / 60 + " min, silently."
        return Report(target, JSONObject().put("ok", true).put("seconds", seconds))
    }

    // Hour index the advertised tag rotates with.
    private fun hourNow(): Long = System.currentTimeMillis() / 3_600_000L

    /**
     * First 4 bytes of a SHA-256 over the pairing key and hour index, so only holders of the key
     * can predict the tag for a given hour.
     */
    fun tag(key: String, hour: Long): ByteArray =
        MessageDigest.getInstance("SHA-256")
            .digest("defender-ble:$key:$hour".toByteArray()).copyOf(4)

    @Volatile private var tagHour: Long = 0

    private fun advertise(ctx: Context, adapter: BluetoothAdapter) {
        val advertiser = adapter.bluetoothLeAdvertiser ?: return
        // The previous advertisement is stopped first, so only one runs at a time.
        advertising?.let { runCatching { advertiser.stopAdvertising(it) } }
        val cb = object : AdvertiseCallback() {
            override fun onStartFailure(errorCode: Int) {
                Log.w("BridavexLink", "wifi-ble: advertise failed $errorCode")
            }
        }
        // Remember the hour the tag is made for, so the tag thread knows when to rotate it.
        tagHour = hourNow()
        // Connectable so the phone can open GATT; timeout 0 keeps advertising until it is stopped.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setConnectable(true).setTimeout(0).build()
        // Service UUID in the advertisement, the hourly tag in the scan response, no device name.
        val primary = AdvertiseData.Builder().addServiceUuid(ParcelUuid(SERVICE))
            .setIncludeDeviceName(false).build()
        val body = AdvertiseData.Builder()
            .addServiceData(ParcelUuid(SERVICE), tag(LinkState.key(ctx), tagHour))
            .setIncludeDeviceName(false).build()
        // A failure to start is only logged; advertising is still recorded and later passed to
        // stopAdvertising.
        advertiser.startAdvertising(settings, primary, body, cb)
        advertising = cb
    }

    /**
     * Returns a 12-byte IV followed by AES-GCM ciphertext with a 16-byte tag, or an empty array if
     * anything fails.
     */
    internal fun health(ctx: Context): ByteArray = runCatching {
        val bat = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Scale is at least 1 to avoid division by zero; level 45 at scale 50 gives 90.
        val level = bat?.let { it.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 /
            it.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1) }
        val charging = (bat?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        val payload = JSONObject()
            .put("ts", System.currentTimeMillis())
            .put("battery", level)
            .put("charging", charging)
            .put("wifi", lanInfo(ctx)?.onWifi == true)
            .put("lostSsid", lostSsid)
            .put("wifiLostAt", wifiLostAt)
            .put("internet", runCatching { Outages.internetOk() }.getOrDefault(false))
            .put("text", lastStatus)
        // The same derivation as open: the SHA-256 of the prefixed pairing key gives a 32-byte
        // AES-256 key.
        val key = MessageDigest.getInstance("SHA-256")
            .digest("defender-wifi:${LinkState.key(ctx)}".toByteArray())
        // A new random IV for every reading, since GCM must not reuse an IV under one key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // Fixed associated data; open sets none, so it cannot decrypt these readings.
        c.updateAAD("defender-ble-health".toByteArray())
        iv + c.doFinal(payload.toString().toByteArray())
    }.getOrDefault(ByteArray(0))

    @Suppress("DEPRECATION")
    private fun stop(ctx: Context) {
        val bm = ctx.getSystemService(BluetoothManager::class.java)
        advertising?.let { runCatching { bm?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(it) } }
        advertising = null
        // Workers are interrupted before the maps are cleared, so no answer keeps notifying a
        // closed server.
        workers.values.forEach { it.shutdownNow() }
        workers.clear(); reqBuf.clear(); sent.clear(); mtu.clear()
        resChar = null
        server?.let { runCatching { it.close() } }
        if (server != null) Log.i("BridavexLink", "wifi-ble: off")
        server = null
        buffers.clear()
        // Cleared so the next start records a new loss time and network.
        wifiLostAt = 0
        lostSsid = null
    }

    // Whether the default network is validated; a query error counts as online.
    private fun internetValidated(ctx: Context): Boolean = runCatching {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(true)

    // --- offline ----------------------------------------------------------

    /**
     * One piece of a chunked request from the offline iPhone. Flag 1 starts a
     * request, flag 2 ends it; the whole request then goes to a per-device
     * worker so the BLE callback thread is free to take the next piece.
     */
    internal fun linkPiece(ctx: Context, gatt: BluetoothGattServer, d: BluetoothDevice, value: ByteArray) {
        // Every piece needs a flags byte and a seq byte; shorter writes are ignored.
        if (value.size < 2) return
        val flags = value[0].toInt()
        val seq = value[1].toInt() and 0xff
        val buf = reqBuf.getOrPut(d.address) { ByteArrayOutputStream() }
        // Bit 0x01 starts a request: the buffer is cleared and this seq becomes current.
        if ((flags and 0x01) != 0) {
            buf.reset()
            currentSeq[d.address] = seq
        }
        // Pieces that don't belong to the current request are dropped.
        if (currentSeq[d.address] != seq) return
        // The payload follows the 2-byte header.
        buf.write(value, 2, value.size - 2)
        // Past 30 MiB the partial request is discarded and later pieces start from an empty
        // buffer.
        if (buf.size() > 30 * 1024 * 1024) { buf.reset(); return }   // refuse to buffer forever
        // Bit 0x02 ends the request; a piece with flags 3 is a complete one-piece request.
        if ((flags and 0x02) != 0) {
            val data = buf.toString(Charsets.UTF_8.name())
            buf.reset()
            // The request id is the text before the first newline and the box is the rest; without
            // a newline the box is empty.
            val rid = data.substringBefore('\n')
            val box = data.substringAfter('\n', "")
            workers.getOrPut(d.address) { Executors.newSingleThreadExecutor() }
                .execute { serveLink(ctx, gatt, d, rid, box, seq) }
        }
    }

    // Answers one sealed request with frames sent as notifications on the response characteristic.
    private fun serveLink(ctx: Context, gatt: BluetoothGattServer, d: BluetoothDevice,
                          rid: String, box: String, seq: Int) {
        val ch = resChar ?: return
        // Created with one permit on first use; onNotificationSent releases it.
        val sem = sent.getOrPut(d.address) { java.util.concurrent.Semaphore(1) }
        var total = 0
        val notify = { bytes: ByteArray -> serveLinkNotify(d, seq, sem, gatt, ch, bytes) }
        // A refusal goes back as a single frame: four zero bytes, the body length,
        // then a JSON body with the status and message.
        val refusal = SealedLan.check(ctx, rid, box)
        if (refusal != null) {
            val (status, message) = refusal
            val body = JSONObject().put("status", status).put("message", message)
                .toString().toByteArray()
            // Example: a 37-byte body gives the header 00 00 00 00 00 00 00 25.
            val head = ByteArray(4)
                .plus(byteArrayOf((body.size ushr 24).toByte(), (body.size ushr 16).toByte(),
                    (body.size ushr 8).toByte(), body.size.toByte()))
            serveLinkNotify(d, seq, sem, gatt, ch, head + body)
            return
        }
        bleRequests++
        Log.i("BridavexLink", "ble-link: request ${rid.take(8)} (mtu ${mtu[d.address] ?: 23})")
        // The lambda returns false once the running total exceeds MAX_ANSWER or a notification
        // fails.
        SealedLan.frames(ctx, rid, box) { frame ->
            total += frame.size
            total <= MAX_ANSWER && notify(frame)
        }
        Log.i("BridavexLink", "ble-link: answered ${rid.take(8)}, $total bytes")
    }

    // Sends one frame as notifications of at most MTU - 4 bytes, each prefixed
    // with the request's seq; stops when a newer request replaces this one.
    private fun serveLinkNotify(d: BluetoothDevice, seq: Int, sem: Semaphore,
                                gatt: BluetoothGattServer, ch: BluetoothGattCharacteristic,
                                bs: ByteArray): Boolean {
        // The step is the MTU minus 4, kept between 19 and 508; with the default 23 it is 19, and
        // with an MTU of 185 it is 181.
        val step = ((mtu[d.address] ?: 23) - 4).coerceIn(19, 508)
        var off = 0
        while (off < bs.size) {
            // Checked before every chunk so a newer request cuts an older answer short.
            if (currentSeq[d.address] != seq) return false
            // Example: with step 19, a 50-byte frame goes out as chunks of 1+19, 1+19 and 1+12
            // bytes.
            val chunk = byteArrayOf(seq.toByte()) + bs.copyOfRange(off, min(bs.size, off + step))
            // Waits up to 3 seconds for the previous notification's onNotificationSent before
            // sending the next.
            if (!sem.tryAcquire(3, TimeUnit.SECONDS)) return false
            val ok = runCatching {
                // From API 33 the call returns a status code; earlier versions set the value on
                // the characteristic and return a boolean.
                if (Build.VERSION.SDK_INT >= 33)
                    gatt.notifyCharacteristicChanged(d, ch, false, chunk) ==
                        BluetoothGatt.GATT_SUCCESS
                else {
                    @Suppress("DEPRECATION") run {
                        ch.value = chunk
                        gatt.notifyCharacteristicChanged(d, ch, false)
                    }
                }
            }.getOrDefault(false)
            // No onNotificationSent follows a failed send, so the permit is returned here.
            if (!ok) { sem.release(); return false }
            off += step
        }
        return true
    }

    // --- inbound ----------------------------------------------------------

    fun open(pairingKey: String, data: ByteArray): String? {
        // Inputs under 30 bytes return null without any decryption attempt.
        if (data.size < 30) return null
        return runCatching {
            val key = MessageDigest.getInstance("SHA-256")
                .digest("defender-wifi:$pairingKey".toByteArray())
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV; the rest is ciphertext plus tag.
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, data, 0, 12))
            // Any wrong key, tampering or malformed input makes doFinal throw, and the result is
            // null.
            String(c.doFinal(data, 12, data.size - 12))
        }.getOrNull()
    }

    internal fun handle(ctx: Context, data: ByteArray): Boolean = try {
        // A null from open returns false from handle without changing lastStatus.
        val text = open(LinkState.key(ctx), data) ?: return false
        val j = JSONObject(text)
        // Refuse messages more than 10 minutes off the clock.
        if (abs(System.currentTimeMillis() - j.optLong("ts")) > 10 * 60 * 1000L) {
            lastStatus = "Refused: that message is too old."
            return false
        }
        // The whole decrypted JSON is passed on, and its report text becomes the readable status.
        val report = WifiJoin.add(ctx, j.toString())
        lastStatus = report.text
        Journal.add(ctx, "network", "Got “" + j.optString("ssid") + "” from your iPhone over Bluetooth", null)
        // The GATT reply's success follows the report's ok flag.
        report.json.optBoolean("ok")
    } catch (e: Exception) {
        lastStatus = "Refused: that didn't come from your paired iPhone."
        Log.w("BridavexLink", "wifi-ble: rejected (${e.javaClass.simpleName})")
        false
    }
}
