/*
 * Shows a full-screen ringing alert whose lifetime follows the shared `Ringer` state. One
 * coroutine loop advances two Compose state counters: `flash` sets the colours on every tick and
 * `left` drives the countdown label. The screen closes in one of three ways. A tap stops `Ringer`
 * and finishes. The loop finishes once `Ringer.ringing` goes false or `left` reaches zero.
 * `onStop` stops `Ringer` when the activity leaves the screen for any reason other than a
 * configuration change.
 */
package dev.a17.bridavex.link

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.a17.bridavex.DefenderTheme
import dev.a17.bridavex.EscoltaMark
import dev.a17.bridavex.Nv
import dev.a17.bridavex.NvType
import dev.a17.bridavex.sentence
import dev.bridavex.localization.Text
import kotlinx.coroutines.delay

/**
 * Full-screen ring activity shown over the lock screen, turning the screen on. Flashes the
 * background until tapped, ringing stops, or the countdown runs out.
 */
class RingActivity : androidx.activity.ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These two calls let the window appear above the keyguard and wake the display, so no
        // unlock is needed before the alert shows.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        enableEdgeToEdge(
            statusBarStyle = androidx.activity.SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = androidx.activity.SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )

        setContent {
            DefenderTheme {
                val t = Nv.c
                // `left` is in whole seconds and drops only on every second half-second tick, so
                // it reaches zero after 60 loop passes.
                var left by remember { mutableIntStateOf(Ringer.SECONDS) }
                var flash by remember { mutableIntStateOf(0) }      // counts half-second ticks

                // 30s ceiling with a 0.5s flash toggle; closes as soon as ringing stops.
                LaunchedEffect(Unit) {
                    // If ringing already stopped before the first composition, the activity closes
                    // at once and never enters the loop.
                    if (!Ringer.ringing || left <= 0) {
                        finish()
                        return@LaunchedEffect
                    }
                    while (true) {
                        delay(500)
                        flash += 1
                        // Worked trace: tick 1 makes `flash` 1, so `left` stays 30. Tick 2 makes
                        // `flash` 2 and `left` 29. Tick 60 makes `left` 0, and the check below
                        // calls `finish`.
                        if (flash % 2 == 0) left -= 1
                        if (!Ringer.ringing || left <= 0) {
                            finish()
                            break
                        }
                    }
                }

                // `flash` starts at 0, so the first frame is red, and each 500 ms tick swaps
                // between the red and normal palettes.
                val flashOn = flash % 2 == 0
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier =
                        Modifier.fillMaxSize()
                            .background(if (flashOn) t.red else t.bg)
                            .clickable {
                                // Stopping `Ringer` before `finish` ends the sound immediately on
                                // tap. It also makes the later `onStop` call a second stop request
                                // rather than the only one.
                                Ringer.stop(this@RingActivity)
                                finish()
                            }
                            .padding(32.dp),
                ) {
                    EscoltaMark(size = 72.dp)
                    Spacer(Modifier.height(28.dp))
                    Text(
                        sentence("HERE I AM"),
                        color = if (flashOn) Color.White else t.text,
                        textAlign = TextAlign.Center,
                        style = NvType.largeTitle.copy(fontSize = 44.sp, lineHeight = 50.sp),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Your iPhone rang Defender.",
                        color = if (flashOn) Color.White else t.muted,
                        style = NvType.body,
                    )
                    Spacer(Modifier.height(40.dp))
                    Text(
                        sentence("TAP ANYWHERE TO STOP · ${left}s"),
                        color = if (flashOn) Color.White else t.muted,
                        style = NvType.smallMedium,
                        modifier =
                            Modifier.clip(RoundedCornerShape(4.dp)).padding(12.dp),
                    )
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // A rotation recreates the activity and passes through `onStop`. Without this check,
        // rotating the device would silence the ring while the alert stays up.
        if (!isChangingConfigurations) Ringer.stop(this)
    }
}
