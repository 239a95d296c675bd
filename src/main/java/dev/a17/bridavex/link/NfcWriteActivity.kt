/*
 * Shows a prompt, even over the lock screen, for one pending write job found through the "job"
 * intent extra, and writes that job's text to whatever tag is touched while the screen is resumed.
 * Reader mode is switched on in onResume and off in onPause, so tags reach onTagDiscovered only
 * while the prompt is visible. That callback does the write, publishes the outcome to Compose
 * state on the UI thread and decides whether the job's result completes now. A newer intent
 * resolves the old job as replaced and resets the prompt, while Cancel, Back and the countdown
 * close it.
 */
package dev.a17.bridavex.link

import android.app.NotificationManager
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.a17.bridavex.BladeGlyph
import dev.a17.bridavex.DefenderTheme
import dev.a17.bridavex.Nv
import dev.a17.bridavex.NvCard
import dev.a17.bridavex.NvType
import dev.a17.bridavex.SecondaryButton
import dev.a17.bridavex.sentence
import dev.bridavex.localization.Text
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Full-screen prompt that writes a pending [WriteJobs.Job] to an NFC tag.
 *
 * A successful write, or a failure that can't be fixed by retrying, completes
 * the job's result; other failures keep the prompt open so the user can retry.
 * Cancel completes with `written:false` and a reason.
 */
class NfcWriteActivity : ComponentActivity(), NfcAdapter.ReaderCallback {
    /**
     * The job whose result this screen must complete; onCreate closes the activity when the id is
     * unknown, so Prompt can rely on it being set.
     */
    private var job: WriteJobs.Job? = null
    /**
     * Compose state, so each assignment recomposes Prompt and restarts its LaunchedEffect.
     */
    private var state by mutableStateOf("ready")  // "ready" | "done" | "error"
    private var message by mutableStateOf("")
    /**
     * Prompt sits inside key(jobNo), so bumping this value for a replacing job discards its
     * remembered countdown and starts again from 45 seconds.
     */
    private var jobNo by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Together with the next line this lets a write start without unlocking or waking the
        // phone first.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        enableEdgeToEdge()
        getSystemService(NotificationManager::class.java).cancel(2)

        val id = intent.getStringExtra("job")
        job = id?.let(WriteJobs::get)
        // Without a known job there is nothing to write or complete, so the activity ends before
        // any content is set.
        if (job == null) { finish(); return }

        setContent {
            DefenderTheme {
                key(jobNo) { Prompt() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val id = intent.getStringExtra("job")
        // A missing or unknown id leaves the current prompt and its pending result untouched.
        val found = id?.let(WriteJobs::get) ?: return
        if (found === job) return  // same job, already open
        // A newer write request: resolve the old job's result, then swap in
        // the new job and reset the prompt UI.
        job?.result?.complete(
            Report(
                "↪️ Replaced by a newer request. Nothing was written.",
                JSONObject().put("written", false).put("reason", "replaced")
            )
        )
        getSystemService(NotificationManager::class.java).cancel(2)
        job = found
        state = "ready"
        message = ""
        jobNo += 1
    }

    override fun onResume() {
        super.onResume()
        // Reader mode sends tags of all four listed technologies straight to onTagDiscovered
        // rather than dispatching them as intents; on a device without NFC the adapter is null and
        // nothing is enabled.
        NfcAdapter.getDefaultAdapter(this)?.enableReaderMode(
            this, this,
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V,
            null)
    }

    override fun onPause() {
        super.onPause()
        NfcAdapter.getDefaultAdapter(this)?.disableReaderMode(this)
    }

    /** Reader mode callback; writes the job once per tag contact. */
    override fun onTagDiscovered(tag: Tag) {
        val cur = job ?: return
        // Later taps during the 1.8 seconds before the screen closes are ignored, so the tag is
        // not rewritten.
        if (state == "done") return  // already wrote once this session
        val report = try {
            writeTag(tag, ndefFor(cur.text))
        } catch (e: Exception) {
            Report("⚠️ The tag moved away before writing finished. Hold it still and try again.",
                JSONObject().put("written", false).put("reason", "io-error"))
        }
        val written = report.json.optBoolean("written")
        getSystemService(Vibrator::class.java)?.vibrate(
            VibrationEffect.createPredefined(if (written) VibrationEffect.EFFECT_DOUBLE_CLICK else VibrationEffect.EFFECT_HEAVY_CLICK))
        // The reader callback does not run on the main thread, so the UI state is changed there.
        runOnUiThread {
            message = report.text
            state = if (written) "done" else "error"
        }
        // On failure we stay open and leave the result pending so the user
        // can retry. Some failures are never fixable here (read-only card,
        // doesn't fit, not an NDEF tag) — resolve those immediately.
        val reason = report.json.optString("reason")
        // For example, reason "read-only" completes the result as a failure at once, while
        // "io-error" leaves it open for another attempt.
        if (written || reason in listOf("read-only", "too-large", "unsupported")) cur.result.complete(report)
    }

    private fun cancel() {
        job?.result?.complete(
            Report("✋ Cancelled on Defender. Nothing was written.",
                JSONObject().put("written", false).put("reason", "cancelled")))
        finish()
    }

    @Deprecated("Back cancels the job")
    override fun onBackPressed() { cancel() }

    @Composable
    private fun Prompt() {
        val c = Nv.c
        // Remembered outside the effect, so the count carries on from its current value when a
        // state change restarts the effect.
        var left by remember { mutableIntStateOf(45) }
        LaunchedEffect(state) {
            // Success gives the user 1.8 seconds to read "Written" before the screen closes.
            if (state == "done") { delay(1800); finish() }
            // Counts down once per second until a write succeeds; at zero the screen closes.
            while (state != "done" && left > 0) { delay(1000); left -= 1 }
            if (left == 0) finish()
        }

        Column(
            Modifier.fillMaxSize().background(c.bg).padding(horizontal = 24.dp, vertical = 64.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start
        ) {
            BladeGlyph("nfc", if (state == "error") c.amber else c.red, size = 72.dp)
            Spacer(Modifier.height(24.dp))
            Text("FROM YOUR IPHONE · DEFENDER LINK", color = c.muted, style = NvType.label)
            Spacer(Modifier.height(6.dp))
            Text(
                sentence(when (state) { "done" -> "WRITTEN"; "error" -> "TRY AGAIN"; else -> "HOLD A TAG\nTO THE BACK" }),
                color = c.text, style = NvType.largeTitle)
            Spacer(Modifier.height(14.dp))
            Text(
                if (state == "ready")
                    "Will write ${if (looksLikeUri(job!!.text)) "this link" else "this text"}:"
                else message,
                color = c.muted, style = NvType.body
            )
            if (state == "ready") {
                Spacer(Modifier.height(12.dp))
                NvCard {
                    // Only the first 300 characters are shown; the whole text is still what gets
                    // written.
                    Text(job!!.text.take(300), color = c.text, style = NvType.figures)
                }
            }
            Spacer(Modifier.height(32.dp))
            // Cancel is hidden once the write succeeds, because the result has already been
            // completed by then.
            if (state != "done") {
                SecondaryButton(sentence("CANCEL  ·  ${left}s"), onClick = { cancel() })
            }
        }
    }
}
