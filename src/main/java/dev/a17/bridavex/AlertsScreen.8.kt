/*
 * Builds the Compose pieces of a presence-watch section: a list of watched people with status
 * LEDs, a scan button, a list of found devices to name and add, and a switch for leave
 * notifications. Every piece reads and writes MutableState holders passed in by its caller, so all
 * pieces share one set of state objects. Edits to the people list go through presenceSectionSave,
 * which updates the shown list and then hands the same list to PresenceWatcher. A scan sets the
 * scanning flag before it launches presenceScanRun, and the run gets the found, people and
 * scanning holders. Picking a found chip sets the pending IP, and that IP gates the naming row and
 * the Add action.
 */
package dev.a17.bridavex

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.bridavex.localization.Text
import dev.a17.bridavex.link.PresenceWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These small readers and writers wrap each MutableState, so every read and write of section state
 * goes through one named helper per kind of value.
 */
private fun presenceSectionPeople(state: MutableState<List<PresenceWatcher.Person>>): List<PresenceWatcher.Person> = state.value

private fun presenceSectionSetPeople(state: MutableState<List<PresenceWatcher.Person>>, list: List<PresenceWatcher.Person>) {
    state.value = list
}

private fun presenceSectionPairs(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = state.value

private fun presenceSectionSetPairs(state: MutableState<List<Pair<String, String>>>, list: List<Pair<String, String>>) {
    state.value = list
}

private fun presenceSectionScanning(state: MutableState<Boolean>): Boolean = state.value

private fun presenceSectionSetScanning(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun presenceSectionSelected(state: MutableState<PresenceWatcher.Person?>): PresenceWatcher.Person? = state.value

private fun presenceSectionSetSelected(state: MutableState<PresenceWatcher.Person?>, person: PresenceWatcher.Person?) {
    state.value = person
}

private fun presenceSectionPendingIp(state: MutableState<String?>): String? = state.value

private fun presenceSectionSetPendingIp(state: MutableState<String?>, str: String?) {
    state.value = str
}

private fun presenceSectionNewName(state: MutableState<String>): String = state.value

private fun presenceSectionSetNewName(state: MutableState<String>, str: String) {
    state.value = str
}

private fun presenceSectionNotifyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun presenceSectionSetNotifyFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Gives the people list one save path, which the remove and add actions both use.
 */
private fun presenceSectionSave(
    context: Context,
    people: MutableState<List<PresenceWatcher.Person>>,
    next: List<PresenceWatcher.Person>,
) {
    // Sets the Compose state first, so the list on screen recomposes, and then passes the same
    // list object to PresenceWatcher. Calling only one of these would let the shown list and
    // PresenceWatcher's list drift apart.
    presenceSectionSetPeople(people, next)
    PresenceWatcher.setPeople(context, next)
}

/** The people list: a status LED, name and current state, tap to edit, remove with one tap. */
@Composable
private fun ColumnScope.presenceRows(
    people: MutableState<List<PresenceWatcher.Person>>,
    tick: Int,
    c: NvColors,
    context: Context,
    selected: MutableState<PresenceWatcher.Person?>,
) {
    // Rows follow list order, and the index is used only to decide where dividers go.
    presenceSectionPeople(people).forEachIndexed { i, p ->
        // Re-read only when the tick crosses into the next block of 8.
        val status = remember(tick / 8) { PresenceWatcher.status(p.ip) }
        // A divider goes before every row except the first, so an n-row list draws n − 1
        // hairlines.
        if (i > 0) Hairline(indent = 34.dp)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 6.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The LED is lit only when the status string equals "home" exactly. Any other value,
            // such as an empty or unknown status, shows it unlit.
            Led(status == "home", 8.dp)
            Spacer(Modifier.width(10.dp))
            // Only the name column selects the person when tapped. The Remove text is a sibling of
            // this column, so tapping it does not also select.
            Column(
                Modifier.weight(1f).clickable { presenceSelectAction(p, selected) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(p.name, color = c.text, style = NvType.headline)
                Text("${p.ip} · $status · tap to rename", color = c.muted, style = NvType.footnote)
            }
            Text(
                "Remove",
                color = c.muted,
                style = NvType.smallMedium,
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { presenceRemoveAction(p, people, context) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            )
        }
    }
}

/**
 * Stores the tapped person as the selection. The selection is a separate holder from the people
 * list, so selecting never changes the saved list.
 */
private fun presenceSelectAction(p: PresenceWatcher.Person, selected: MutableState<PresenceWatcher.Person?>) {
    presenceSectionSetSelected(selected, p)
}

private fun presenceRemoveAction(
    p: PresenceWatcher.Person,
    people: MutableState<List<PresenceWatcher.Person>>,
    context: Context,
) {
    // Kotlin's list minus drops only the first element equal to p. If the list holds two equal
    // entries, one tap removes just one of them.
    presenceSectionSave(context, people, presenceSectionPeople(people) - p)
}

/** Scan the subnet for new devices; they appear as a tap-to-name list below. */
@Composable
private fun ColumnScope.presenceScanRow(
    c: NvColors,
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    context: Context,
    found: MutableState<List<Pair<String, String>>>,
    people: MutableState<List<PresenceWatcher.Person>>,
) {
    // Read once per composition, this value drives the click gate, the spinner and the label
    // together, so all three always agree.
    val isScanning = presenceSectionScanning(scanning)
    GroupedCard(
        c,
        modifier = Modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .clickable(enabled = !isScanning) { presenceScanAction(scope, scanning, context, found, people) },
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (isScanning) {
                CircularProgressIndicator(strokeWidth = 2.dp, color = c.text, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(10.dp))
            }
            Text(
                if (isScanning) "Scanning your network…" else "Add device by scan",
                color = c.text,
                style = NvType.bodyMedium,
            )
        }
    }
}

private fun presenceScanAction(
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    context: Context,
    found: MutableState<List<Pair<String, String>>>,
    people: MutableState<List<PresenceWatcher.Person>>,
) {
    // The flag is set synchronously before the launch, so the next recomposition already disables
    // the card and shows the spinner, even if the coroutine has not started yet.
    presenceSectionSetScanning(scanning, true)
    // The run gets the scanning holder along with found and people, so it has everything it needs
    // to update all three.
    scope.launch { presenceScanRun(context, found, people, scanning) }
}

/** Name a found device: select it one tap, type, save. */
@Composable
@OptIn(ExperimentalLayoutApi::class) // FlowRow (wrapping chips)
private fun ColumnScope.presenceFoundList(
    c: NvColors,
    found: MutableState<List<Pair<String, String>>>,
    pendingIp: MutableState<String?>,
    newName: MutableState<String>,
    people: MutableState<List<PresenceWatcher.Person>>,
    context: Context,
) {
    val items = presenceSectionPairs(found)
    val selectedIp = presenceSectionPendingIp(pendingIp)
    // With no found devices, nothing is drawn here at all, including the card and its heading.
    if (items.isNotEmpty()) {
        GroupedCard(c, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("PHONES ON YOUR NETWORK", color = c.muted, style = NvType.footnote)
                Text(
                    "Select the one that's yours (not your laptop):",
                    color = c.text, style = NvType.bodyMedium,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items.forEach { (ip, scanName) ->
                        val label = if (scanName.isNotBlank()) "$scanName · $ip" else ip
                        Text(
                            label,
                            color = c.text,
                            style = NvType.mono,
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable {
                                    // Picking a chip also clears the typed name, so text typed for
                                    // an earlier chip does not carry over to this one.
                                    presenceSectionSetPendingIp(pendingIp, ip)
                                    presenceSectionSetNewName(newName, "")
                                }
                                .background(if (ip == selectedIp) c.surfaceHi else c.surface)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
                }
                if (selectedIp != null) {
                    // Finds the scan name for the selected IP. This is null if that IP is no
                    // longer among the found items.
                    val device = items.firstOrNull { it.first == selectedIp }?.second
                    Text(
                        "Give his a name:", color = c.muted, style = NvType.footnote)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        NvField(newName, c,
                            placeholder = device?.takeIf { it.isNotBlank() } ?: "e.g. Partner",
                            modifier = Modifier.weight(1f),
                            keyboardType = KeyboardType.Text,
                        )
                        Spacer(Modifier.width(8.dp))
                        // The name is worked out during composition: the typed text, or the scan
                        // name if the typed text is blank, or "" if both are missing. For example,
                        // typed "  " with scan name "Pixel" gives "Pixel".
                        val name = presenceSectionNewName(newName).ifBlank { device.orEmpty() }
                        Text(
                            "Add",
                            color = c.text,
                            style = NvType.headline,
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable {
                                    // The click captures the selectedIp and name from the latest
                                    // composition. Each keystroke recomposes, so these values
                                    // follow the field.
                                    presenceAddAction(
                                        selectedIp,
                                        name,
                                        people, context, found)
                                }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        )
                    }
                }
            }
        }
    }
}

private fun presenceAddAction(
    selectedIp: String,
    name: String,
    people: MutableState<List<PresenceWatcher.Person>>,
    context: Context,
    found: MutableState<List<Pair<String, String>>>,
) {
    // Appends a new Person made from the chosen name and IP, and saves through the same path that
    // removal uses.
    presenceSectionSave(
        context,
        people,
        presenceSectionPeople(people) + PresenceWatcher.Person(name = name, ip = selectedIp),
    )
    // Drops every found entry with that IP, so its chip disappears. If none are left, the whole
    // card disappears on the next composition.
    presenceSectionSetPairs(found, presenceSectionPairs(found).filterNot { it.first == selectedIp })
}

/** The optional "also tell me when they leave" switch, off by default. */
@Composable
private fun ColumnScope.presenceToggleRow(
    context: Context,
    notifyLeave: MutableState<Boolean>,
) {
    // The switch shows the stored flag, and each change goes through presenceSetNotify, which
    // writes it to both places.
    ToggleRow(
        "Also tell me when they leave",
        "Off by default: sleeping phones sometimes go quiet on Wi-Fi.",
        presenceSectionNotifyFlag(notifyLeave),
        divider = false,
    ) { presenceSetNotify(context, notifyLeave, it) }
}

/**
 * Follows the same order as presenceSectionSave: update the Compose state first so the switch
 * redraws, then pass the value to PresenceWatcher.
 */
private fun presenceSetNotify(context: Context, notifyLeave: MutableState<Boolean>, v: Boolean) {
    presenceSectionSetNotifyFlag(notifyLeave, v)
    PresenceWatcher.setNotifyLeave(context, v)
}

/**
 * A plain reader for a String-valued state, matching the other readers above.
 */
private fun presenceSectionText(state: MutableState<String>): String = state.value
