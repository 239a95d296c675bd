/*
 * Fetches the device report off the main thread, reduces it to ip-label pairs, and writes the
 * IP-unmatched ones to unknown before clearing scanning.
 */
package dev.a17.bridavex

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.a17.bridavex.link.PresenceWatcher
import dev.a17.bridavex.link.networkCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Local presence scan — runs the network check, diffs the live hosts against
 * people already known to be there, and reports the strangers.
 */
internal suspend fun scanPresence(
    ctx: Context,
    people: MutableState<List<PresenceWatcher.Person>>,
    unknown: MutableState<List<Pair<String, String>>>,
    scanning: MutableState<Boolean>,
) {
    val report = withContext(Dispatchers.IO) {
        networkCheck(ctx) // every identified live host on the subnet
    }
    val list = report.json.optJSONArray("devices")
    // A missing devices array gives an empty range, so list!! is never reached.
    val liveHosts = (0 until (list?.length() ?: 0)).map { list!!.getJSONObject(it) }
        .filter { it.optString("kind") != "router" } // never alarm about the router itself
        .map {
            // Label falls back from name to kind to the fixed text, treating blank or literal
            // "null" as absent, so empty name with kind "phone" yields "phone".
            it.getString("ip") to (
                it.optString("name").takeIf { n -> n.isNotBlank() && n != "null" }
                    ?: it.optString("kind").takeIf { k -> k.isNotBlank() && k != "null" }
                    ?: "Unknown device"
                )
        }

    val knownIps = people.value.map { it.ip }.toSet()
    // Matching is by IP alone.
    unknown.value = liveHosts.filter { it.first !in knownIps }
    scanning.value = false
}
