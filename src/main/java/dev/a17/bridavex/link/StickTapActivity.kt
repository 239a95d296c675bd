/*
 * Handles a Stick tap delivered by intent, with no window. It takes the URL from the intent data,
 * or else from the first URI record of the first NDEF message, verifies it, and hands the state
 * change and vibration to a background thread before finishing.
 */
package dev.a17.bridavex.link

import android.app.Activity
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Recibe el toque del stick: la URL llega como datos del intent o dentro de
 * los mensajes NDEF. Si StickEmergency la valida, arranca o para la grabacion
 * y vibra segun la transicion. Sin UI.
 */
class StickTapActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // QUE ha tocado: la URL del stick y nada mas (primer registro URI).
        val url = intent?.data?.toString() ?: run {
            val msgs = intent?.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            (msgs?.firstOrNull() as? android.nfc.NdefMessage)?.records
                ?.firstNotNullOfOrNull { runCatching { it.toUri()?.toString() }.getOrNull() }
        }
        val appContext = applicationContext
        // A missing URL or a failed verification skips the thread, and the activity still
        // finishes.
        if (url != null && StickEmergency.verify(appContext, url)) {
            // En un hilo aparte: la actividad termina enseguida y el trabajo
            // sigue con el contexto de la aplicacion.
            Thread({
                // Uses the application context, which outlives this activity that finishes at
                // once. "started" gets one 700 ms pulse and "stopped" gets two short ones.
                val what = StickEmergency.tapped(appContext)
                val vib = appContext.getSystemService(Vibrator::class.java)
                when (what) {
                    "started" -> vib?.vibrate(VibrationEffect.createOneShot(700, VibrationEffect.DEFAULT_AMPLITUDE))
                    "stopped" -> vib?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 120, 120, 120), -1))
                    // otro resultado: sin vibracion
                }
            }, "bridavex-stick-tap").start()
        }
        finish() // no UI: esto solo existe para consumir el toque
    }
}
