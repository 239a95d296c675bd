/*
 * Shows a card of modes, a confirmation dialog for turning a mode on, and a hint when
 * LinkState.running is false. cardContent gets the same refreshKey and pending states that this
 * section holds. Whenever pending holds a Def, the dialog appears. Its confirm button calls
 * confirmDef, which uses applyDef to call Modes.set, show the returned message and bump
 * refreshKey, and then clears pending.
 */
package dev.a17.bridavex

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.bridavex.localization.Text
import dev.a17.bridavex.link.LinkState
import dev.a17.bridavex.link.Modes
import java.text.SimpleDateFormat
import java.util.Locale

// ───────────────────────────── Modes ───────────────────────────────────────

@Composable
private fun ModesSection(tick: Int) {
    val c = Nv.c
    val context = LocalContext.current
    // Bumped after every change so the card re-reads the mode states.
    val refreshKey = remember { mutableStateOf(0) }
    // Remembered so one formatter is reused across recompositions; the pattern gives 24-hour times
    // such as 14:05.
    val format = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // The mode waiting for the user to confirm turning it on.
    val pending = remember { mutableStateOf<Modes.Def?>(null) }

    val def = pending.value
    // Dismissing or pressing Cancel only sets pending back to null, which hides the dialog without
    // changing the mode.
    if (def != null) {
        AlertDialog(
            onDismissRequest = { pending.value = null },
            confirmButton = {
                TextButton(onClick = { confirmDef(def, context, refreshKey, pending) }) {
                    Text("Turn on")
                }
            },
            dismissButton = {
                TextButton(onClick = { pending.value = null }) {
                    Text("Cancel")
                }
            },
            title = { Text("Turn on ${def.title}?", style = NvType.title3) },
            text = { Text(def.what, style = NvType.body) },
        )
    }

    Column {
        NvCard(padding = 0.dp) {
            cardContent(context, tick, format, refreshKey, pending, this)
        }
        if (!LinkState.running) {
            Text(
                "Modes need Defender switched on (Your iPhone → Turn on).",
                modifier = Modifier.padding(start = 4.dp, top = 10.dp),
                color = c.amber,
                style = NvType.sub,
            )
        }
    }
}

private fun applyDef(context: Context, refreshKey: MutableState<Int>, def: Modes.Def, on: Boolean) {
    // The toast text is whatever message Modes.set returns, and refreshKey changes only after set
    // has returned.
    Toast.makeText(context, Modes.set(context, def, on), Toast.LENGTH_LONG).show()
    refreshKey.value += 1
}

private fun confirmDef(def: Modes.Def, context: Context, refreshKey: MutableState<Int>, pending: MutableState<Modes.Def?>) {
    // Always applies with on set to true, then clears pending so the dialog closes after the
    // change is made.
    applyDef(context, refreshKey, def, true)
    pending.value = null
}
