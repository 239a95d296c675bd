/*
 * Persists an on/off switch and turns it into a running or stopped BLE iBeacon advertisement. set
 * saves the switch, refresh then stops any earlier advertisement and starts a new one when
 * allowed, and status reads the result. The stored callback and the failed code are shared by
 * refresh, the platform's advertise callbacks and status.
 */
package dev.a17.bridavex.link

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Beacon de la puerta: si está activado, el teléfono anuncia por
 * Bluetooth LE un iBeacon cuya UUID se deriva de la clave del vínculo.
 * Se enciende y apaga con [set]; [status] informa si está anunciando.
 */
object DoorBeacon {
    private const val APPLE = 0x004C

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("doorbeacon", Context.MODE_PRIVATE)
    fun enabled(ctx: Context) = prefs(ctx).getBoolean("on", false)

    /** 16 bytes derivados de la clave del vínculo (SHA-256 truncado). */
    fun uuid(key: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest("defender-ibeacon:$key".toByteArray())
            .copyOf(16)

    fun set(ctx: Context, on: Boolean): Report {
        prefs(ctx).edit().putBoolean("on", on).apply()
        refresh(ctx)
        return status(ctx)
    }

    /**
     * Handle that stopAdvertising needs; it is non-null only after refresh has tried to start
     * advertising.
     */
    @Volatile private var callback: AdvertiseCallback? = null
    /**
     * Null unless the latest start failed, then the platform's error code, or -1 when
     * startAdvertising threw; it is volatile because the callbacks may write it from another
     * thread.
     */
    @Volatile var failed: Int? = null
        private set

    @Synchronized
    fun refresh(ctx: Context) {
        val advertiser = ctx.getSystemService(BluetoothManager::class.java)
            ?.adapter?.takeIf { it.isEnabled }?.bluetoothLeAdvertiser
        // Stopping first on every call means a changed key restarts the beacon with a new UUID; a
        // failing stop is swallowed and the handle is still cleared.
        callback?.let { cb -> runCatching { advertiser?.stopAdvertising(cb) } }
        callback = null
        failed = null
        // Ends here when the switch is off or Bluetooth is off, leaving callback null. The body is
        // 2 bytes, plus 16 UUID bytes (half of the SHA-256 digest), plus 5, giving 23 bytes.
        if (!enabled(ctx) || advertiser == null) return
        // Cuerpo iBeacon: 0x02 0x15, UUID, major 1 / minor 1, potencia medida.
        val body = byteArrayOf(0x02, 0x15) + uuid(LinkState.key(ctx)) + byteArrayOf(0, 1, 0, 1, 0xC5.toByte())
        val cb = object : AdvertiseCallback() {
            override fun onStartSuccess(s: AdvertiseSettings?) {
                failed = null; Log.i("BridavexLink", "door beacon: on")
            }
            override fun onStartFailure(code: Int) {
                failed = code; Log.w("BridavexLink", "door beacon: failed $code")
            }
        }
        callback = cb
        runCatching {
            advertiser.startAdvertising(
                AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                    .setConnectable(false)
                    .setTimeout(0)
                    .build(),
                AdvertiseData.Builder()
                    .addManufacturerData(APPLE, body)
                    .setIncludeDeviceName(false)
                    .build(),
                cb,
            )
        }.onFailure {
            failed = -1
            Log.w("BridavexLink", "door beacon: ${it.javaClass.simpleName}")
        }
    }

    fun status(ctx: Context): Report {
        // Reflects only the callbacks received so far, so right after set a start that is still
        // pending already reads as advertising.
        val advertising = callback != null && failed == null
        return Report(
            if (enabled(ctx)) "Door beacon on." else "Door beacon off.",
            JSONObject()
                .put("on", enabled(ctx))
                .put("advertising", advertising)
                .put("error", failed ?: JSONObject.NULL),
        )
    }
}
