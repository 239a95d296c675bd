/*
 * The Link screen ("Your iPhone"): the owner's switch for the link (which starts or stops the link
 * service), the pairing key with a way to make a new one after a confirmation (Cancel keeps the
 * old key), and the log of what reached the phone, newest first. The log lives in memory only, so
 * it is read again each second and on every resume.
 */
package dev.a17.bridavex

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.a17.bridavex.link.LinkService
import dev.a17.bridavex.link.LinkState
import dev.bridavex.localization.Text
import kotlinx.coroutines.delay

@Composable
fun LinkScreenView(tick: Int) {
    val c = Nv.c
    val ctx = LocalContext.current
    var on by remember(tick) { mutableStateOf(LinkState.enabled(ctx)) }
    var key by remember { mutableStateOf(LinkState.key(ctx)) }
    var asking by remember { mutableStateOf(false) }
    var poll by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { while (true) { delay(1000); poll++ } }
    val log = remember(tick, poll) { LinkState.log }
    val row = LinkItemContent(log, log, c)

    Page {
        item(content = LinkScreenSingletons.yourIphoneHeader)
        item {
            NvCard(padding = 0.dp) {
                NvToggle(checked = on, onToggle = {
                    on = it
                    if (it) LinkService.start(ctx) else LinkService.stop(ctx)
                }, label = "Defender Link", desc = if (on) "On: your iPhone can reach this phone" else "Off: your iPhone can't reach this phone")
            }
        }
        item(content = LinkScreenSingletons.onYourIphoneHead)
        item {
            NvCard {
                Eyebrow("Your key")
                Spacer(Modifier.height(4.dp))
                // Only the start of the key: enough to tell two keys apart, not to use one.
                Text(key.take(8) + "…", color = c.text, style = NvType.mono)
                Spacer(Modifier.height(12.dp))
                SecondaryButton("Make a new key") { asking = true }
            }
        }
        item { SectionHead("Link log", log.size.toString()) }
        if (log.isEmpty()) {
            item { Text("Nothing has reached this phone yet.", Modifier.padding(horizontal = 4.dp), color = c.muted, style = NvType.small) }
        }
        items(log.size, key = LinkItemKey({ i, e -> "$i ${e.at}" }, log), contentType = LinkItemContentType(log)) { i ->
            with(row) { Content(i) }
        }
    }

    if (asking) {
        AlertDialog(
            onDismissRequest = { asking = false },
            title = LinkScreenSingletons.newKeyTitle,
            text = LinkScreenSingletons.newKeyWarning,
            confirmButton = {
                TextButton(onClick = { key = LinkState.newKey(ctx); asking = false }) { Text("Make new key", color = c.red) }
            },
            dismissButton = { TextButton(onClick = { asking = false }, content = LinkScreenSingletons.linkCancelButtonText) },
        )
    }
}
