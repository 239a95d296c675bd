/*
 * The radar permission gate shared by the Bluetooth and Wi-Fi scans: permitted tells whether the
 * app holds precise location (and, from Android 12, the Bluetooth scan permission); check throws
 * Unavailable with a reason the owner can act on when a scan can't see anything.
 */
package dev.a17.bridavex.link

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

object Radar {
    /** The app may scan for nearby radios. */
    fun permitted(ctx: Context): Boolean {
        fun has(p: String) = ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
        return has(Manifest.permission.ACCESS_FINE_LOCATION) &&
            (Build.VERSION.SDK_INT < 31 || has(Manifest.permission.BLUETOOTH_SCAN))
    }

    /** Throws [Unavailable] unless scans are permitted and location is on (scans see nothing without it). */
    fun check(ctx: Context) {
        if (!permitted(ctx)) throw Unavailable("Defender needs the Nearby devices and Location permissions for this.")
        val lm = ctx.getSystemService(LocationManager::class.java)
        if (lm != null && !lm.isLocationEnabled) throw Unavailable("Location is off on Defender.")
    }
}
