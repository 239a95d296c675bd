/*
 * Draws a minimal clock screen over the keyguard and, while it is in the foreground, reads NFC
 * tags so that a verified Stick tap can start or stop the emergency recording. The companion's
 * screenOn is the entry point and launches the activity only when the stored opt-in, a locked
 * keyguard and an enabled NFC adapter all hold. onCreate builds the views and registers a receiver
 * that closes the screen on screen-off or unlock. onResume and onPause arm and disarm reader mode,
 * and tag callbacks pass verified URLs to StickEmergency and post the resulting status change back
 * to the UI thread.
 */
package dev.a17.bridavex.link

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import dev.bridavex.localization.L10n
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Defender Stick, lock-screen ready screen.
 *
 * • Optional and OFF by default ("lockscreen" preference).
 * • Shown over the keyguard only when the opt-in is on, the device is locked
 *   and NFC is enabled (see [Companion.screenOn]).
 * • While visible, NFC reader mode is armed; a verified Stick tap starts or
 *   stops the emergency recording.
 * • Closes itself when the screen turns off or the user unlocks, and offers
 *   an Unlock button that dismisses the keyguard.
 */
class StickReadyActivity : Activity(), NfcAdapter.ReaderCallback {
    /**
     * Status line under the clock. showRecording and the stop branch of onTagDiscovered rewrite
     * it, so it must be set in onCreate before any tag can arrive.
     */
    private lateinit var status: TextView

    companion object {
        private fun prefs(ctx: Context) = ctx.getSharedPreferences("stick", MODE_PRIVATE)
        /**
         * Reads the "lockscreen" flag from the private "stick" preferences, and a missing value
         * counts as off.
         */
        fun enabled(ctx: Context) = prefs(ctx).getBoolean("lockscreen", false)
        fun setEnabled(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("lockscreen", on).apply()

        /** Starts the activity ONLY if the opt-in is on AND the device is
         * locked AND NFC is enabled. */
        fun screenOn(ctx: Context) {
            if (!enabled(ctx)) return
            val km = ctx.getSystemService(KeyguardManager::class.java) ?: return
            if (!km.isKeyguardLocked) return // interactive (unlocked): nothing to protect
            val nfc = android.nfc.NfcAdapter.getDefaultAdapter(ctx) ?: return
            if (!nfc.isEnabled) return
            // Any failure to start the activity is swallowed. NEW_TASK is needed because ctx need
            // not be an activity.
            runCatching {
                ctx.startActivity(
                    Intent(ctx, StickReadyActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                                Intent.FLAG_ACTIVITY_NO_USER_ACTION,
                        ),
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets this window show above the keyguard without unlocking the device.
        setShowWhenLocked(true)
        window.statusBarColor = 0x00000000 // transparent

        val quiet = Protected.quietLook(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        // Time and date are formatted once, when the screen is created.
        val time = SimpleDateFormat("H:mm", Locale.getDefault()).format(Date())
        root.addView(text(time, 72f, Color.WHITE))
        val date = SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(Date())
        root.addView(text(date, 16f, 0xFF9A9FA6.toInt()))
        // Quiet look leaves the status line empty.
        status = text(
            if (quiet) "" else L10n.tr("Defender Stick: hold it to the back to start"),
            14f,
            0xFF9A9FA6.toInt(),
        )

        // Unlock button: dismisses the keyguard so the user is not stranded on
        // this screen.
        val unlock = text(L10n.tr("Unlock"), 16f, 0xFF0C0D0F.toInt(), bold = true).apply {
            setPadding(64, 28, 64, 28)
            background = GradientDrawable().apply { setColor(0xFFF2EFEA.toInt()); cornerRadius = 999f }
            setOnClickListener {
                val km = getSystemService(KeyguardManager::class.java)
                // finish runs only after the keyguard really goes away, so a cancelled or failed
                // dismissal leaves this screen up.
                if (km != null) {
                    km.requestDismissKeyguard(this@StickReadyActivity, object : KeyguardManager.KeyguardDismissCallback() {
                        override fun onDismissSucceeded() { finish() } // back to the unlocked phone
                    })
                }
            }
        }

        // Bottom block: status line above the Unlock button.
        val homeLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        }
        homeLayout.addView(
            status,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = 40
            },
        )
        homeLayout.addView(
            unlock,
            LinearLayout.LayoutParams((240 * homeLayout.resources.displayMetrics.density).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT),
        )

        val frame = FrameLayout(this).apply { setBackgroundColor(0xFF0C0D0F.toInt()) }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The clock block is centred and the status
        // block is pinned to the bottom.
        frame.addView(root, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER).apply { bottomMargin = 200 })
        frame.addView(homeLayout, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { bottomMargin = 160 })
        setContentView(frame)

        // dies with the lock (if SCREEN_OFF arrives we close ourselves; if the
        // user unlocks we ALSO close: the ready screen never traps them).
        registerReceiver(gone, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF); addAction(Intent.ACTION_USER_PRESENT)
        })

        // An emergency recording already in progress is shown right away.
        if (StickEmergency.active != null) showRecording()
    }

    /**
     * Initialised with the instance, so it already exists when onCreate registers it. onDestroy
     * unregisters it.
     */
    private val gone = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { finish() }
    }

    private fun showRecording() {
        if (Protected.quietLook(this)) return // QUIET: no readable signal on the lock screen
        status.setTextColor(0xFFE5332A.toInt())
        status.text = L10n.tr("Recording. Tap the Stick again to stop.")
    }

    private fun text(s: String, sp: Float, color: Int, bold: Boolean = false) =
        android.widget.TextView(this).apply {
            text = s; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); gravity = Gravity.CENTER
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }

    override fun onResume() {
        super.onResume()
        // Reader mode covers NFC-A and NFC-B without the platform sound. It runs only while the
        // activity is resumed, since onPause turns it off.
        NfcAdapter.getDefaultAdapter(this)?.enableReaderMode(
            this, this,
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
            null,
        )
    }

    override fun onPause() {
        super.onPause()
        runCatching { NfcAdapter.getDefaultAdapter(this)?.disableReaderMode(this) }
    }

    override fun onDestroy() {
        // runCatching keeps a failed unregister from stopping the rest of destruction.
        runCatching { unregisterReceiver(gone) }
        super.onDestroy()
    }

    override fun onTagDiscovered(tag: Tag) {
        // Reads the first URI record of the tag; only a verified Stick URL
        // changes the emergency state.
        val url = runCatching {
            // Uses the cached NDEF message if the tag has one, otherwise connects and reads it.
            // The first record whose toUri yields a value wins, and any exception or a tag without
            // NDEF ends the call with no effect.
            Ndef.get(tag)?.let { n ->
                (n.cachedNdefMessage ?: run { try { n.connect(); n.ndefMessage } finally { n.close() } })
                    ?.records?.firstNotNullOfOrNull { runCatching { it.toUri()?.toString() }.getOrNull() }
            }
        }.getOrNull() ?: return
        // Unverified URLs are dropped before StickEmergency changes any state.
        if (!StickEmergency.verify(applicationContext, url)) return
        val state = StickEmergency.tapped(applicationContext)
        val vib = getSystemService(Vibrator::class.java)
        when (state) {
            "started" -> {
                // The lock does NOT start anything by itself: only this tap does.
                vib?.vibrate(VibrationEffect.createOneShot(700, VibrationEffect.DEFAULT_AMPLITUDE))
                // View changes go through runOnUiThread because reader-mode callbacks do not
                // arrive on the main thread.
                runOnUiThread { showRecording() }
            }
            "stopped" -> {
                // The waveform is no delay, 120 ms on, 120 ms off, 120 ms on, and -1 means it
                // plays once.
                vib?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 120, 120, 120), -1))
                runOnUiThread { status.text = "" }
            }
            // Any other result: no feedback, the screen stays as it is.
        }
    }
}
