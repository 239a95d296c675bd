/*
 * Renders a Compose section for choosing which phones on the local Wi-Fi to watch, with the data
 * kept in PresenceWatcher. The watched list and the "left" notification flag are read from
 * PresenceWatcher into remembered state. Every change is written back to PresenceWatcher and also
 * copied into that state, so the screen redraws. A scan button looks up devices on the network off
 * the main thread and lists them, and tapping one adds it. Tapping a watched person opens a rename
 * dialog, and its new name is stored through the same save path.
 */
package dev.a17.bridavex

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.bridavex.localization.Text
import dev.a17.bridavex.link.PresenceWatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun PresenceSection(revision: Int) {
    val c = Nv.c
    val context = LocalContext.current
    // This is read only on the first composition. Later changes made in PresenceWatcher do not
    // show up unless this state is reassigned, as save and the add handler do.
    val people = remember { mutableStateOf(PresenceWatcher.people(context)) }
    val scanning = remember { mutableStateOf(false) }
    // Holds scan results as (ip, host) pairs. The list is cleared before each scan and shrinks as
    // devices are added.
    val found = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val selected = remember { mutableStateOf<PresenceWatcher.Person?>(null) } // person shown in the rename dialog
    val notifyLeave = remember { mutableStateOf(PresenceWatcher.notifyLeave(context)) }
    val scope = rememberCoroutineScope()

    // Stores the watched list and shows it.
    fun save(list: List<PresenceWatcher.Person>) {
        // Storage is written first and the state is set after, so the stored list and the visible
        // list stay the same. Setting only the state would lose the change the next time the list
        // is loaded.
        PresenceWatcher.setPeople(context, list)
        people.value = list
    }

    Column {
        Text(
            "Pick phones to watch on your Wi-Fi. When one comes back after 15+ minutes away, you get “Name is home”. "
                + "Works best if the router always gives them the same address.",
            color = c.muted, style = NvType.small,
        )
        if (people.value.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            NvCard(padding = 0.dp) {
                // Draws a divider only between rows (i > 0), never above the first row.
                people.value.forEachIndexed { i, p ->
                    if (i > 0) Hairline()
                    // Tapping a row sets selected, which opens the rename dialog below.
                    Row(
                        Modifier.fillMaxWidth().clickable { selected.value = p }.padding(horizontal = 16.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(p.name, color = c.text, style = NvType.body)
                            Text(if (p.away) "Away" else "Home", color = c.muted, style = NvType.footnote)
                        }
                        Text("✎", color = c.muted, style = NvType.body)
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        SecondaryButton(
            if (scanning.value) "Scanning your Wi-Fi…" else "Add a device from the network",
            enabled = !scanning.value,
        ) {
            // The scanning flag disables the button while the lookup runs. Old results are cleared
            // first, so they don't show during a new scan. lanDevices runs on Dispatchers.IO, so
            // the network work stays off the main thread.
            scope.launch {
                scanning.value = true
                found.value = emptyList()
                found.value = withContext(Dispatchers.IO) { PresenceWatcher.lanDevices(context) }
                scanning.value = false
            }
        }
        if (found.value.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            NvCard(padding = 0.dp) {
                found.value.forEachIndexed { i, (ip, host) ->
                    if (i > 0) Hairline(inset = 16.dp)
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // A device with an empty host string is stored with its IP as its
                            // name.
                            PresenceWatcher.add(
                                context,
                                PresenceWatcher.Person(ip, host.ifEmpty { ip }),
                            )
                            // The list is reloaded from storage instead of appending the person
                            // here, so it shows exactly what add stored.
                            people.value = PresenceWatcher.people(context)
                            // Removing the tapped IP from the results stops the same device from
                            // being added twice from one scan.
                            found.value = found.value.filterNot { it.first == ip }
                        }.padding(horizontal = 16.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(host, color = c.text, style = NvType.body)
                            Text(ip, color = c.muted, style = NvType.footnote)
                        }
                        Text(sentence("+ WATCH"), color = c.text, style = NvType.smallMedium)
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        NvCard(padding = 0.dp) {
            // Updates the switch right away and also saves the choice to PresenceWatcher.
            ToggleRow("Also say when they left", notifyLeave.value) {
                notifyLeave.value = it; PresenceWatcher.setNotifyLeave(context, it)
            }
        }
    }

    // The dialog exists only while selected is non-null. The name field is remembered per person,
    // so opening a different person starts from that person's name. On SAVE, a name that is blank
    // after trimming keeps the old one: "   " trims to "" and falls back to who.name. Every list
    // entry equal to who gets the new name, and the whole list is saved.
    selected.value?.let { who ->
        val nameField = remember(who) { mutableStateOf(who.name) }
        AlertDialog(
            onDismissRequest = { selected.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val newName = nameField.value.trim().ifEmpty { who.name }
                    val updated = people.value.map { if (it == who) it.copy(name = newName) else it }
                    save(updated)
                    selected.value = null
                }) { Text("SAVE") }
            },
            dismissButton = { TextButton(onClick = { selected.value = null }) { Text("CLOSE") } },
            title = { Text("Details") },
            text = {
                OutlinedTextField(
                    value = nameField.value,
                    onValueChange = { nameField.value = it },
                    placeholder = { Text("Name") },
                    singleLine = true,
                )
            },
        )
    }
}
